/*
 * Parses the classpath module.xml when the object is built. Each module element becomes an entry
 * in an ordered map: the key is the element's name attribute and the value is all of that
 * element's attributes. getMap then hands out that same map.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.plugins.io.IOTools;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * Reads the modules declared in classpath module.xml, in file order.
 */
@Component
public class ModuleMapper {
    /**
     * LinkedHashMap keeps module.xml order. A repeated name replaces the earlier attributes but
     * keeps its first position.
     */
    private final Map<String, Map<String, String>> map = new LinkedHashMap<>();

    public ModuleMapper() {
        IOTools.getStream("module.xml", stream -> {
            SAXReader reader = new SAXReader();
            Document document;
            try {
                // External entities are switched off before the read, so module.xml cannot pull in
                // outside files through entity declarations.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = reader.read(stream);
            } catch (DocumentException | SAXException e) {
                // Parse errors come out of the constructor as an unchecked exception, so Spring
                // fails to create this bean.
                throw new RuntimeException(e);
            }
            for (Element element : document.getRootElement().elements("module")) {
                Map<String, String> attrMap = new LinkedHashMap<>();
                for (Attribute attribute : element.attributes()) {
                    attrMap.put(attribute.getName(), attribute.getValue());
                }
                this.map.put(element.attributeValue("name"), attrMap);
            }
        });
    }

    /**
     * @return module name to the attributes of its element
     */
    public Map<String, Map<String, String>> getMap() {
        // Returns the live map, not a copy, so a change made by one caller is seen by every other
        // user.
        return this.map;
    }
}
