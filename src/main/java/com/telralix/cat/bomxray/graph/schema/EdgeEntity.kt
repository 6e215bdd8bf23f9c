package com.telralix.cat.bomxray.graph.schema

/**
 * Base of graph edges; edges compare by identity.
 */
abstract class EdgeEntity : Entity()
