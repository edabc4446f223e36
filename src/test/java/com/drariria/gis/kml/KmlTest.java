/*
 * Builds a KML model by hand, with one shared style, a point placemark and a polygon with a hole,
 * and writes it through Kml.createKml into a string. It then parses that output with the JDK DOM
 * parser and checks that escaping, style references, coordinate formatting and boundaries all
 * survive the round trip.
 */
package com.drariria.gis.kml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class KmlTest {

    /**
     * A document as the map page assembles it from a layer's rows: one shared style per style
     * index (icon + label, polygon + outline), placemarks pointing at them by "#id", and the row's
     * metadata as escaped tags in the description.
     */
    @Test
    public void writesStylesAndPlacemarksAsKml() throws Exception {
        Document document = new Document();
        // The ampersand must be escaped by the writer, or the parse below fails.
        document.setName("shops & stores");
        document.setDescription("Shops");

        Style marker = new Style();
        marker.setId("style1");
        IconStyle icon = new IconStyle();
        icon.setIconHref("/pub/picdownload.jcp?meta_name=a&b");
        icon.setW(12);
        icon.setColorMode(ColorModeEnum.normal);
        marker.setIconStyle(icon);
        marker.setLabelStyle(new LabelStyle("ff332211", ColorModeEnum.normal, 1.0, "SimSun", 12, "normal"));
        document.addStyleSelector(marker);

        Placemark shop = new Placemark();
        shop.setName("Shop <1>");
        shop.setStyleUrl("#style1");
        // The text is already escaped once. The expected description shows that a single parse of
        // the output yields the raw tags.
        shop.setDescription("&lt;layer&gt;7&lt;/layer&gt;&lt;data_id&gt;42&lt;/data_id&gt;");
        Point p = new Point(116.39, 39.9);
        p.setAltitudeMode(AltitudeModeEnum.clampToGround);
        shop.setGeometry(p);
        document.addFeature(shop);

        LinearRing outer = new LinearRing();
        // Rings repeat their first point to close, and coordinates are written as "x,y" from the
        // double values, so 0 becomes "0.0".
        outer.setCoordinates(Arrays.asList(new Point(0, 0), new Point(2, 0), new Point(2, 2), new Point(0, 0)));
        LinearRing hole = new LinearRing();
        hole.setCoordinates(Arrays.asList(new Point(0.5, 0.5), new Point(1, 0.5), new Point(0.5, 0.5)));
        List<LinearRing> holes = new ArrayList<LinearRing>();
        holes.add(hole);
        Polygon area = new Polygon();
        area.setTessellate(false);
        area.setOuterBoundary(outer);
        area.setInnerBoundaries(holes);
        Placemark block = new Placemark();
        block.setGeometry(area);
        document.addFeature(block);

        Kml kml = new Kml();
        kml.setFeature(document);
        StringWriter out = new StringWriter();
        // Writes the whole tree through the Kml root, which holds the document as its feature.
        kml.createKml(out);

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertEquals("kml", root.getTagName());
        assertEquals("shops & stores", text(root, "name", 0));
        Element style = (Element) root.getElementsByTagName("Style").item(0);
        assertEquals("style1", style.getAttribute("id"));
        assertEquals("/pub/picdownload.jcp?meta_name=a&b", text(style, "href", 0));
        assertEquals("SimSun", text(style, "font", 0));
        // Index 1 because the document's own name is the first name element.
        assertEquals("Shop <1>", text(root, "name", 1));
        assertEquals("<layer>7</layer><data_id>42</data_id>", text(root, "description", 1));
        assertEquals("#style1", text(root, "styleUrl", 0));
        assertEquals("116.39,39.9", text(root, "coordinates", 0));
        assertEquals("clampToGround", text(root, "altitudeMode", 0));
        // The polygon's outer ring is the second coordinates element, after the point's, with its
        // points separated by spaces.
        assertEquals("0.0,0.0 2.0,0.0 2.0,2.0 0.0,0.0", text(root, "coordinates", 1));
        Element inner = (Element) root.getElementsByTagName("innerBoundaryIs").item(0);
        assertEquals("0.5,0.5 1.0,0.5 0.5,0.5", text(inner, "coordinates", 0));
        // A tessellate value of false is written as "0".
        assertEquals("0", text(root, "tessellate", 0));
    }

    private static String text(Element e, String tag, int i) {
        return e.getElementsByTagName(tag).item(i).getTextContent();
    }
}
