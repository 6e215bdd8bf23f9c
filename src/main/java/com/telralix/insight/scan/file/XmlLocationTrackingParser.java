/*
 * Swaps the inherited XML validation for XmlValidator, so each schema problem comes back as a
 * ParseException whose message carries the line, column and path that XmlValidator adds.
 */
package com.telralix.insight.scan.file;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.cyclonedx.Version;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.parsers.XmlParser;
import org.xml.sax.SAXException;

public class XmlLocationTrackingParser
    extends XmlParser
{
    @Override
    public List<ParseException> validate( final Source source, final Version version )
        throws IOException
    {
        try {
            // The source must be a StreamSource, or the cast throws ClassCastException. Each
            // collected error is rewrapped with its message and cause kept, so the located text
            // reaches the caller.
            return new XmlValidator()
                .validate( ( (StreamSource) source ).getInputStream(), getXmlSchema( version ) )
                .stream()
                .map( e -> new ParseException( e.getMessage(), e.getCause() ) )
                .collect( Collectors.toList() );
        }
        catch ( final SAXException e ) {
            // The method may only declare IOException, so a checked SAXException is rethrown
            // unchecked.
            throw new RuntimeException( e );
        }
    }
}
