/*
 * Turns XML into a bean tree in two steps. It first reads the whole current element into a plain
 * Element tree, then maps that tree onto the requested class by reflection. Strings, booleans,
 * calendars and enums come from the element's text. Any other class is made with its no-argument
 * constructor, and each writable property is filled, recursively, from the child elements with the
 * same name. Children that match no property are ignored, and properties with no matching child
 * keep their defaults.
 */
package com.torlavex.cs.webservices.types;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * Reads the element at the reader's position into a bean of this package: each child element
 * sets the bean property of its local name; repeated children fill an array property.
 */
final class AdbBeans {
    private AdbBeans() {
    }

    static <T> T parse(Class<T> type, XMLStreamReader reader) throws Exception {
        return type.cast(read(type, new Element(reader)));
    }

    /** The element the reader stands on, read to its end: its text and its child elements. */
    private static class Element {
        final String name;
        final StringBuilder text = new StringBuilder();
        final List<Element> children = new ArrayList<Element>();

        /**
         * Skips ahead to the next start element, then consumes events up to its matching end,
         * leaving the reader on that END_ELEMENT. Nested starts recurse, and the text of all
         * character events is concatenated.
         */
        Element(XMLStreamReader reader) throws Exception {
            while (!reader.isStartElement())
                reader.next();
            name = reader.getLocalName();
            for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
                if (event == XMLStreamReader.START_ELEMENT)
                    children.add(new Element(reader));
                else if (reader.isCharacters())
                    text.append(reader.getText());
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object read(Class<?> type, Element element) throws Exception {
        String text = element.text.toString();
        if (type == String.class)
            return text;
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(ConverterUtil.convertToBoolean(text.trim()));
        if (type == Calendar.class)
            return ConverterUtil.convertToDateTime(text.trim());
        // The trimmed text must equal a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        if (type.isEnum())
            return Enum.valueOf((Class) type, text.trim());
        // Groups children by local name and keeps document order, so repeated elements can fill an
        // array in sequence.
        Map<String, List<Element>> children = new HashMap<String, List<Element>>();
        for (Element child : element.children) {
            List<Element> named = children.get(child.name);
            if (named == null)
                children.put(child.name, named = new ArrayList<Element>());
            named.add(child);
        }
        Object bean = type.newInstance();
        // Stopping the introspection at Object leaves out getClass, so only the bean's own
        // properties are matched.
        for (PropertyDescriptor property : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
            List<Element> found = children.get(property.getName());
            if (found == null || property.getWriteMethod() == null)
                continue;
            Class<?> propertyType = property.getPropertyType();
            Object value;
            // For example, three attribute children become a three-element array, and each child
            // is read as the component type.
            if (propertyType.isArray()) {
                value = Array.newInstance(propertyType.getComponentType(), found.size());
                for (int i = 0; i < found.size(); i++)
                    Array.set(value, i, read(propertyType.getComponentType(), found.get(i)));
            } else {
                // For a single-valued property only the first child with that name is used; later
                // ones are dropped.
                value = read(propertyType, found.get(0));
            }
            property.getWriteMethod().invoke(bean, value);
        }
        return bean;
    }
}
