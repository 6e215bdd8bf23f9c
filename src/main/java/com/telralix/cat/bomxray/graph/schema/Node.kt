package com.telralix.cat.bomxray.graph.schema

/**
 * The export labels of a node class.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Node(val labels: Array<String> = [])
