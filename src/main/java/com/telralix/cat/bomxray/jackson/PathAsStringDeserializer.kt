/*
 * Lets Jackson read a JSON string as a Path by handing the parser's current value text to
 * Paths.get.
 */
package com.telralix.cat.bomxray.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import java.nio.file.Path
import java.nio.file.Paths

class PathAsStringDeserializer internal constructor() : JsonDeserializer<Path>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Path {
        return Paths.get(p.valueAsString)
    }
}
