/*
 * Validates an XML stream against a schema in one pass with a validating SAX parser, collecting
 * every reported problem instead of stopping at the first. validate builds the parser.
 * getXmlReader attaches an XPathTrackingHandler and an error handler that both write into the one
 * list validate returns. getMessage turns each problem into text with its line, column and the
 * handler's current path.
 */
package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlValidator
{
    public List<RuntimeException> validate( final InputStream in, final Schema xmlSchema )
        throws IOException
    {
        // The error handler fills this list while parse runs, so it must exist before the reader
        // is built.
        final List<RuntimeException> exceptions = new ArrayList<>();

        try {
            final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Schema validation matches elements by namespace, so namespace awareness is needed.
            // setSchema makes the parser validate while it parses and send violations to the error
            // handler.
            saxParserFactory.setNamespaceAware( true );
            saxParserFactory.setSchema( xmlSchema );
            final SAXParser saxParser = saxParserFactory.newSAXParser();

            // These JAXP properties limit which protocols may be used to load external DTDs and
            // schemas that the document references.
            saxParser.setProperty( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
            saxParser.setProperty( XMLConstants.ACCESS_EXTERNAL_SCHEMA, "" );

            final XMLReader xmlReader = getXmlReader( saxParser, exceptions );
            xmlReader.parse( new InputSource( in ) );
        }
        catch ( final SAXParseException e ) {
            // already reported, with its location, by the error handler
        }
        catch ( final SAXException e ) {
            // Other SAX failures never reach the error handler, so they are recorded here with
            // their message only.
            exceptions.add( new RuntimeException( e.getMessage(), e ) );
        }
        catch ( final ParserConfigurationException e ) {
            // A parser that cannot be configured is a setup failure, not a problem in the
            // document, so it is thrown instead of collected.
            throw new RuntimeException( e );
        }

        return exceptions;
    }

    private XMLReader getXmlReader( final SAXParser saxParser,
                                    final List<RuntimeException> exceptions )
        throws SAXException
    {
        final XMLReader xmlReader = saxParser.getXMLReader();

        final XPathTrackingHandler xPathTrackingHandler =
            new XPathTrackingHandler( saxParser.getXMLReader() );
        xmlReader.setContentHandler( xPathTrackingHandler );

        // No method here throws, so parsing goes on after recoverable errors, and every severity
        // ends up in the same list.
        xmlReader.setErrorHandler( new ErrorHandler()
        {
            @Override
            public void warning( final SAXParseException exception )
            {
                exceptions.add( new RuntimeException( getMessage( exception, xmlReader ), exception ) );
            }

            @Override
            public void fatalError( final SAXParseException exception )
            {
                exceptions.add( new RuntimeException( getMessage( exception, xmlReader ), exception ) );
            }

            @Override
            public void error( final SAXParseException exception )
            {
                exceptions.add( new RuntimeException( getMessage( exception, xmlReader ), exception ) );
            }
        } );

        return xmlReader;
    }

    private String getMessage( final SAXParseException exception, final XMLReader xmlReader )
    {
        final List<String> parts = new ArrayList<>();

        parts.add( "Line: " + exception.getLineNumber() );
        parts.add( "Column: " + exception.getColumnNumber() );
        // The cast depends on getXmlReader having installed an XPathTrackingHandler. The path is
        // read at the moment the error is reported.
        parts.add( "Path: " + ( (XPathTrackingHandler) xmlReader.getContentHandler() ).getXPath() );
        parts.add( "Error: " + exception.getMessage() );

        return String.join( ", ", parts );
    }
}
