package com.belbeza.lucid.mobile.app.io;

import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.model.Keys;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads keys with the platform's SAX parser from a file such as:
 * <pre>
 * &lt;keys&gt;
 *     &lt;key id="1" name="beetles" version="1" title="Beetles"/&gt;
 * &lt;/keys&gt;
 * </pre>
 */
public class SaxKeysParser implements KeysParser {

    @Override
    public Keys parseKeys(InputStream in) throws IOException {
        final List<Key> keys = new ArrayList<Key>();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if ("key".equals(qName)) {
                        keys.add(new Key(Integer.valueOf(attributes.getValue("id")),
                                attributes.getValue("name"),
                                Integer.parseInt(attributes.getValue("version")),
                                attributes.getValue("title")));
                    }
                }
            });
        } catch (SAXException e) {
            throw new IOException("unable to parse keys: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException("unable to create keys parser: " + e.getMessage(), e);
        }
        return new Keys(keys);
    }
}
