/*
 * Builds Graphviz DOT attributes for a call graph whose vertices are method signatures and whose
 * edges are endpoint pairs. The exporter support class calls entityAttributeFactory once per
 * entity, and the returned map becomes that entity's DOT attributes. The label factory assigned in
 * init supplies each entity's headline text, and the private tags helper adds a sorted tag row.
 * Every entity gets an HTML table label that stacks the headline, the tags and any method details.
 * Edge entities put this table in xlabel instead of label.
 */
package com.telralix.cat.bomxray.bone.graph

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.bone.BoneTextifier
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle
import com.telralix.cat.bomxray.graph.export.dot.DotAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotExporterFactorySupport
import com.telralix.cat.bomxray.graph.export.dot.DotHtml
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape
import com.telralix.cat.bomxray.graph.export.dot.X11Color
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.getTags
import com.telralix.cat.bomxray.skeleton.MethodSignature
import java.util.function.BiFunction
import org.springframework.stereotype.Component

@Component
class CallGraphDotExporterFactory : DotExporterFactorySupport<MethodSignature, EndpointPair<MethodSignature>>() {

    /**
     * Turns a method signature into the code-style text shown in the second row of a method's
     * detail table.
     */
    private val textifier = BoneTextifier()

    init {
        // entityAttributeFactory reads labelFactory only when the lambda runs, so replacing it
        // later still changes every label produced afterwards.
        labelFactory = MethodNameLabelFactory()
    }

    override var entityAttributeFactory: BiFunction<Graph<MethodSignature, EndpointPair<MethodSignature>>, Any, Map<DotAttribute, Any>> =
        BiFunction { graph, entity ->
            val attrs = mutableMapOf<DotAttribute, Any>()

            // The ID comes from toString, so two entities with equal string forms get the same DOT
            // id.
            attrs[DefaultAttribute.ID] = entity.toString()

            attrs[DefaultAttribute.SHAPE] = PolygonShape.BOX

            val body = mutableListOf<String>()

            if (entity is MethodSignature) {
                attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                // "<init>" is the JVM name for constructors, so constructors are filled gray and
                // all other methods pink.
                attrs[DefaultAttribute.FILLCOLOR] = if (entity.name.name == "<init>") {
                    X11Color.GRAY
                } else {
                    X11Color.PINK
                }

                // Only method signatures get a body: a nested table with the owner class name in
                // italics above the textified signature.
                body.add(
                    DotHtml.table(DotHtml.combine(
                        DotHtml.tablerow(
                            format = DotHtml.tablecell(
                                DotHtml.italic(DotHtml.htmlsafe(entity.owner.name))
                            )
                        ),
                        DotHtml.tablerow(
                            format = DotHtml.tablecell(
                                DotHtml.code(DotHtml.htmlsafe(textifier.describe(entity)))
                            )
                        )
                    ))
                )
            }

            // Builds the bold headline row; for NodeEntity instances, a non-breaking space and the
            // entity's simple class name in italics follow the label.
            fun label(e: Any): String
            {
                val label = labelFactory.labelOf(graph, e)

                if (e is NodeEntity) {
                    return DotHtml.tablerow(
                        format = DotHtml.tablecell(
                            DotHtml.bold(DotHtml.htmlsafe(label)) + " " + DotHtml.NBSP + " " +
                                    DotHtml.italic(DotHtml.htmlsafe(e.javaClass.simpleName))
                        )
                    )
                }

                return DotHtml.tablerow(
                    format = DotHtml.tablecell(
                        DotHtml.bold(DotHtml.htmlsafe(label))
                    )
                )
            }

            // Rows stack in this order: headline, then tags, then each body entry wrapped in its
            // own row. When the tags helper returns an empty string, that row adds nothing.
            val label = DotHtml.table(DotHtml.combine(
                label(entity),
                tags(entity),
                body.map { DotHtml.tablerow(DotHtml.tablecell(it)) }
            ), border = 0, cellborder = 0, cellpadding = 0)

            // Label on edges is centered, so use xlabel for that
            val attr = if (entity is EdgeEntity) {
                DefaultAttribute.XLABEL
            } else {
                DefaultAttribute.LABEL
            }

            // The label is normalized before it is stored, so the exporter receives it in that
            // final form.
            attrs[attr] = DotHtml.normalize(label)

            // Returns a read-only copy, so callers cannot change the builder map.
            attrs.toMap()
        }

    /**
     * Produces a single table row of the entity's tags, or an empty string if the entity is not
     * Taggable or has no tags.
     */
    private fun tags(e: Any): String
    {
        fun transform(items: List<Tag>): String
        {
            // Uses each tag's toString; two tags rendering as x and y become "#[x, y]".
            return items.joinToString(prefix = "#[", separator = ", ", postfix = "]")
        }

        // Sorting with TagNameComparator gives the tags a stable order, so repeated exports
        // produce the same label.
        val tags = when (e)
        {
            is Taggable -> getTags(e)
                .sortedWith(TagNameComparator())
            else -> listOf()
        }

        // The joined text is escaped before it goes into a cell, because the bracket list is
        // placed inside HTML.
        return if (tags.isNotEmpty()) {
            DotHtml.tablerow(
                DotHtml.tablecell(
                    DotHtml.htmlsafe(transform(tags))
                )
            )
        } else {
            ""
        }
    }
}
