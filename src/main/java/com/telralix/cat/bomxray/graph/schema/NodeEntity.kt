/*
 * Base for entities used as graph nodes, carrying tags from Entity.
 */
package com.telralix.cat.bomxray.graph.schema

abstract class NodeEntity : Entity()
