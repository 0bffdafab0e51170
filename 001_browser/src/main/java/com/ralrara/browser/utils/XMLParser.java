package com.ralrara.browser.utils;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a DO tree: a document node whose child is the root element. Each
 * element gets its attributes (qualified names) and its own text, trimmed; text that is empty
 * after trimming is left null.
 */
public class XMLParser {
    public static final String DOCUMENT = "#document";
    private final InputStream in;

    public XMLParser(InputStream in) {
        this.in = in;
    }

    public DO parse() throws Exception {
        final DO document = new DO(DOCUMENT);
        final Deque<DO> nodes = new ArrayDeque<DO>();
        final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        nodes.push(document);
        SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                DO node = new DO(qName);
                for (int i = 0; i < atts.getLength(); i++) {
                    node.put(atts.getQName(i), atts.getValue(i));
                }
                nodes.peek().addElement(node);
                nodes.push(node);
                texts.push(new StringBuilder());
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (!texts.isEmpty()) texts.peek().append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                String text = texts.pop().toString().trim();
                DO node = nodes.pop();
                if (text.length() > 0) node.setText(text);
            }
        });
        return document;
    }
}
