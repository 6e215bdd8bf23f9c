/*
 * Tracks the path of the current element during SAX parsing by swapping the reader's content
 * handler. Each start tag installs a child handler whose path extends the parent's with the tag
 * name and its position. Each end tag restores the parent handler, so the active handler always
 * matches the open element.
 */
package com.telralix.insight.scan.file;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tracks the path of the current element, with positions, by installing a child handler per element.
 */
public class XPathTrackingHandler
    extends DefaultHandler
{
    private final XMLReader xmlReader;

    private final XPathTrackingHandler parent;

    private final String xPath;

    private final Map<String, Integer> childCounts = new HashMap<>();

    public XPathTrackingHandler( final XMLReader xmlReader )
    {
        this( xmlReader, null, "" );
    }

    private XPathTrackingHandler( final XMLReader xmlReader, final XPathTrackingHandler parent, final String xPath )
    {
        this.xmlReader = xmlReader;
        this.parent = parent;
        this.xPath = xPath;
    }

    public String getXPath()
    {
        // The root handler's path is empty and is shown as "/".
        return xPath.isEmpty() ? "/" : xPath;
    }

    @Override
    public void startElement( final String uri, final String localName, final String qName,
                              final Attributes attributes )
    {
        // Positions are counted per tag name within this parent and start at 1. For example, a
        // second b under the first a yields /a[1]/b[2].
        final int position = childCounts.merge( qName, 1, Integer::sum );
        xmlReader.setContentHandler( new XPathTrackingHandler( xmlReader, this, xPath + "/" + qName + "[" + position + "]" ) );
    }

    @Override
    public void endElement( final String uri, final String localName, final String qName )
    {
        // The end tag reaches the child installed for that element, which hands control back to
        // the handler that saw its start tag.
        xmlReader.setContentHandler( parent );
    }
}
