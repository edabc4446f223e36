/*
 * Servlet that draws map tiles for a named FOI layer and streams them back as PNG images. init
 * reads init parameters, opens a "plat" connection, optionally swaps in a request factory class
 * named by a parameter, and creates the static FOIServer that every instance shares; destroy shuts
 * that server down. HEAD and GET fall through to doPost, which splits the layer name into data
 * source and theme, has the FOI server render a default-sized image, and hands it to sendImage for
 * PNG encoding. The public add*Style helpers build XML style definitions as text and store each
 * one in a request's dynamic-style table under its style name.
 */
package com.evdedex.map;

import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.foi.FOIServer;
import oracle.lbs.foi.FoiRequest;
import oracle.lbs.foi.foiUtil;
import oracle.mapviewer.share.XMLUtil;
import oracle.sdovis.util.PNGMaker;
import oracle.sdovis.util.Quantizer;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FOIMapServer extends HttpServlet
{
  private static final long expires =
      Timestamp.valueOf("2020-08-08 00:00:00.0").getTime();
  private String dataSource = "";
  private MapRequestFactory factory = new MapRequestFactory();
  private int maxProcess = 32;
  /**
   * Holds the connection taken in init; it stays null when the connection manager throws.
   */
  private EasyConnection con;
  /**
   * Static, so each instance's init overwrites it with the lower-cased os.name property.
   */
  public static String OS = null;
  /**
   * Shared by all instances through getFOIServer; it stays null until an init call constructs it
   * successfully.
   */
  private static FOIServer foiServer = null;

  public FOIMapServer()
  {
  }

  public static FOIServer getFOIServer()
  {
    return foiServer;
  }

  String nlStr;

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    // System.getProperty("os.name") is always set by the JVM, so lower-casing it here does not
    // meet a null.
    OS = System.getProperty("os.name").toLowerCase();
    nlStr = System.getProperty("line.separator");

    this.dataSource = getInitParameter("data-source");

    String factoryName;
    factoryName = getInitParameter("factory");
    try
    {
      // A failure is only printed, and init goes on with con left null.
      con = ConnectionManager.currentManager().getConnection("plat");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The factory is replaced only for a non-empty class name; if loading, instantiating or
    // casting fails, the stack trace is printed and the default MapRequestFactory from the field
    // initializer stays in use.
    if (factoryName != null && !"".equals(factoryName))
    {
      try
      {
        factory = (MapRequestFactory) Class.forName(factoryName).newInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // The fallback is the value already read from the same parameter at the top of init, so with
    // "data-source" set to "plat" both dataSource and defaultSource become "plat"; when the
    // parameter is missing, defaultSource receives that same missing value.
    factory.defaultSource = getInitParameter("data-source", dataSource);
    try
    {
      // If the constructor throws, the assignment never happens and foiServer keeps its earlier
      // value (null on first start), so later renders use that value.
      foiServer = new FOIServer();
    }
    catch (Exception e)
    {
      System.out.println("FOI图层服务启动失败");
    }

    System.out.println("FOI图层初始化: " + dataSource);
  }

  /**
   * foiServer is static, so destroying any one servlet instance shuts down the server that all
   * instances share.
   */
  public void destroy()
  {
    // foiServer stays null when it failed to start in init()
    if (foiServer != null)
    {
      foiServer.destroy();
    }
  }

  /**
   * HEAD, GET and POST all end in doPost, so every method renders the same tile.
   */
  public void doHead(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    doGet(request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    // getString turns a missing parameter into "" rather than null.
    String layerName = getString(request.getParameter("layer"));
    String mapName = getString(request.getParameter("mapId"));
    // zoom must be present and a valid integer; otherwise Integer.parseInt throws
    // NumberFormatException before anything is rendered.
    int zoomLevel = Integer.parseInt(request.getParameter("zoom"));
    // The layer names its data source and theme ("plat.poi"); the FOI server draws the theme's
    // tile and it is sent as PNG.
    FoiRequest foiRequest = new FoiRequest();
    // A null Document selects the dot-splitting branch of both helpers: "plat.poi" gives data
    // source "plat" and theme "poi", while "poi" with no dot gives a null data source and theme
    // "poi".
    foiRequest.dataSource = getDSFromFOILayer(layerName, null);
    foiRequest.theme = getThemeFromFOILayer(layerName, null);
    // The tile size is fixed at the factory defaults and does not depend on any request parameter.
    foiRequest.width = MapRequestFactory.DEFAULT_WIDTH;
    foiRequest.height = MapRequestFactory.DEFAULT_HEIGHT;
    sendImage(foiServer.render(foiRequest), response, foiRequest);
  }

  /**
   * Each add*Style method reads the request's dynamic-style table, puts the style XML under
   * styleName and stores the table back, so a second call with the same name replaces the earlier
   * entry.
   */
  public void addDotDensityStyle(FoiRequest mRequest, String styleName,
                                 int dotWidth, int dotHeight,
                                 String markerStyle)
  {
    Hashtable dynamicStyleHash = mRequest.getDynamicStyles();

    // A null or empty marker style leaves the MarkerStyle attribute out entirely.
    String markerStyleAttr =
        (markerStyle == null || markerStyle.length() <= 0) ? "" :
        " MarkerStyle=\"" + XMLUtil.replaceXMLEntities(markerStyle) + "\" ";

    // Non-positive sizes fall back to 6, so dotWidth 0 and dotHeight -3 both become 6.
    if (dotWidth <= 0)
    {
      dotWidth = 6;
    }
    if (dotHeight <= 0)
    {
      dotHeight = 6;
    }

    String style = "    <style name=\"" + XMLUtil.replaceXMLEntities(styleName) +
        "\">\n" + "    " + "  <AdvancedStyle>\n" + "    " +
        "     <DotDensityStyle   DotWidth=\"" + dotWidth + "\" DotHeight=\"" + dotHeight + "\"" +
        markerStyleAttr + ">\n" + "    " + "     </DotDensityStyle>\n" +
        "    " + "  </AdvancedStyle>\n" + "    " + "</style>\n";

    dynamicStyleHash.put(styleName, style);
    mRequest.setDynamicStyles(dynamicStyleHash);
  }

  /**
   * Passing null as the default style means the Buckets element gets no default_style attribute.
   */
  public void addVariableMarkerStyle(FoiRequest mRequest, String styleName,
                                     String[] labels, String baseMarker,
                                     int startSize, int increment,
                                     String[] lows, String[] highs)
  {
    addVariableMarkerStyle(mRequest, styleName, labels, baseMarker, startSize,
                           increment, lows, highs, null);
  }

  public void addVariableMarkerStyle(FoiRequest mRequest, String styleName,
                                     String[] labels, String baseMarker,
                                     int startSize, int increment,
                                     String[] lows, String[] highs,
                                     String defaultStyle)
  {
    //noinspection unchecked
    Hashtable dynamicStyleHash = mRequest.getDynamicStyles();
    String defaultStyleAttr = (defaultStyle != null) ?
        " default_style=\"" + XMLUtil.replaceXMLEntities(defaultStyle) + "\" " :
        "";

    String style = "    <style name=\"" + XMLUtil.replaceXMLEntities(styleName) +
        "\">\n" + "    " + "    <AdvancedStyle>\n" +
        "    " + "       <VariableMarkerStyle basemarker=\"" +
        XMLUtil.replaceXMLEntities(baseMarker) + "\" startsize=\"" +
        startSize + "\"" + " increment=\"" + increment + "\">\n" + "    " +
        "         <Buckets" + defaultStyleAttr + ">\n";
    // The loop length comes from labels, so lows and highs need at least labels.length entries; a
    // null low or high leaves that bound out, giving an open-ended range.
    for (int i = 0; i < labels.length; i++)
    {
      style += ("             <RangedBucket label=\"" +
                XMLUtil.replaceXMLEntities(labels[i]) + "\"");
      if (lows[i] != null)
      {
        style += (" low=\"" + XMLUtil.replaceXMLEntities(lows[i]) + "\"");
      }
      if (highs[i] != null)
      {
        style += (" high=\"" + XMLUtil.replaceXMLEntities(highs[i]) + "\"");
      }
      style += " />\n";
    }
    style += ("              </Buckets>\n" + "           </VariableMarkerStyle>\n" +
              "        </AdvancedStyle>\n" + "    </style>\n");

    dynamicStyleHash.put(styleName, style);
    mRequest.setDynamicStyles(dynamicStyleHash);
  }

  /**
   * Each collection bucket lists its values, comma-separated, as the element's text; styles and
   * bucketValues must have at least labels.length entries.
   */
  public void addCollectionBucketStyle(FoiRequest mRequest, String styleName,
                                       String[] labels, String[] styles,
                                       String[][] bucketValues)
  {
    Hashtable dynamicStyleHash = mRequest.getDynamicStyles();

    String style = "    <style name=\"" + XMLUtil.replaceXMLEntities(styleName) +
        "\">\n" + "    " + "    " + "<AdvancedStyle>\n" + "    " +
        "       <BucketStyle>\n" + "    " + "         <Buckets>\n";

    for (int i = 0; i < labels.length; i++)
    {
      style += (" <CollectionBucket seq=\"" + i + "\"");
      style += (" label=\"" + XMLUtil.replaceXMLEntities(labels[i]) + "\"" +
                " style=\"" + XMLUtil.replaceXMLEntities(styles[i]) + "\">\n");
      // For labels {"A"}, styles {"s"} and bucketValues {{"x","y"}} this writes seq="0" label="A"
      // style="s" with body "x,y"; an empty value array gives an empty body.
      for (int j = 0; j < bucketValues[i].length; j++)
      {
        if (j > 0)
        {
          style += ",";
        }
        style += XMLUtil.replaceXMLEntities(bucketValues[i][j]);
      }
      style += "</CollectionBucket>\n";
    }
    style += ("              </Buckets>\n" + "           </BucketStyle>\n" +
              "        </AdvancedStyle>\n" + "    </style>\n");

    dynamicStyleHash.put(styleName, style);
    mRequest.setDynamicStyles(dynamicStyleHash);
  }

  public void addRangedBucketStyle(FoiRequest mRequest, String styleName,
                                   String[] labels, String[] lows,
                                   String[] highs, String[] styles)
  {
    addRangedBucketStyle(mRequest, styleName, labels, lows, highs, styles, null);
  }

  public void addRangedBucketStyle(FoiRequest mRequest, String styleName,
                                   String[] labels, String[] lows,
                                   String[] highs, String[] styles,
                                   String defaultStyle)
  {
    Hashtable dynamicStyleHash = mRequest.getDynamicStyles();
    String defaultStyleAttr = (defaultStyle != null) ?
        " default_style=\"" + XMLUtil.replaceXMLEntities(defaultStyle) + "\" " :
        "";

    String style = "    <style name=\"" + XMLUtil.replaceXMLEntities(styleName) +
        "\">\n" + "    " + "    <AdvancedStyle>\n" + "    " +
        "       <BucketStyle>\n" + "    " + "         <Buckets" +
        defaultStyleAttr + ">\n";
    // Unlike the marker version, the loop length comes from lows, so labels, highs and styles need
    // at least lows.length entries; seq records each bucket's position.
    for (int i = 0; i < lows.length; i++)
    {
      style += ("             <RangedBucket seq=\"" + i + "\" label=\"" +
                XMLUtil.replaceXMLEntities(labels[i]) + "\"");
      if (lows[i] != null)
      {
        style += (" low=\"" + XMLUtil.replaceXMLEntities(lows[i]) + "\"");
      }
      if (highs[i] != null)
      {
        style += (" high=\"" + XMLUtil.replaceXMLEntities(highs[i]) + "\"");
      }
      style += (" style=\"" + XMLUtil.replaceXMLEntities(styles[i]) + "\" />\n");
    }
    style += ("              </Buckets>\n" + "           </BucketStyle>\n" +
              "        </AdvancedStyle>\n" + "    </style>\n");

    dynamicStyleHash.put(styleName, style);
    mRequest.setDynamicStyles(dynamicStyleHash);
  }

  public void addBucketStyle(FoiRequest mRequest, String styleName,
                             String low, String high, int bucketCount,
                             String[] styles)
  {
    addBucketStyle(mRequest, styleName, low, high, bucketCount, styles, null);
  }

  /**
   * Describes buckets only by the low and high bounds and a bucket count, so the Buckets element
   * is written self-closing with no child elements.
   */
  public void addBucketStyle(FoiRequest mRequest, String styleName,
                             String low, String high, int bucketCount,
                             String[] styles, String defaultStyle)
  {
    Hashtable dynamicStyleHash = mRequest.getDynamicStyles();
    String defaultStyleAttr = (defaultStyle != null) ?
                              " default_style=\"" +
                              XMLUtil.replaceXMLEntities(defaultStyle) + "\" " :
                              "";

    String style = "    <style name=\"" + XMLUtil.replaceXMLEntities(styleName) +
        "\">\n" + "    " + "    <AdvancedStyle>\n" + "    " +
        "       <BucketStyle>\n" + "    " + "         <Buckets " + defaultStyleAttr;
    // The two string pieces join into the plain attribute name "high"; for low "0", high "100" and
    // bucketCount 4 the element carries low="0" high="100" nbuckets="4".
    style += ("low=\"" + XMLUtil.replaceXMLEntities(low) + "\" hi" +
              "gh=\"" + XMLUtil.replaceXMLEntities(high) + "\" nbuckets=\"" +
              bucketCount + "\"");
    // With styles given, exactly bucketCount names are joined by commas, so the array must hold at
    // least that many and any extras are ignored; bucketCount 2 with {"a","b","c"} yields
    // styles="a,b".
    if (styles != null)
    {
      style += " styles=\"";
      for (int i = 0; i < bucketCount; i++)
      {
        if (i > 0)
        {
          style += ",";
        }
        style += (XMLUtil.replaceXMLEntities(styles[i]));
      }
      style += "\"";
    }
    style += "/>\n";
    style += ("           </BucketStyle>\n" + "        </AdvancedStyle>\n" +
              "    </style>\n");

    dynamicStyleHash.put(styleName, style);
    mRequest.setDynamicStyles(dynamicStyleHash);
  }

  public void addPieChartStyle(FoiRequest mRequest, String styleName,
                               String pieRadius, String[] names,
                               String[] colors)
  {
    Hashtable dynamicStyleHash = mRequest.getDynamicStyles();

    String style = "    <style name=\"" + XMLUtil.replaceXMLEntities(styleName) +
        "\">\n" + "    " + "    <AdvancedStyle>\n" + "    " +
        "       <PieChartStyle pieradius=\"" +
        XMLUtil.replaceXMLEntities(pieRadius) + "\">\n";
    // Slices pair names[i] with colors[i], so colors needs at least names.length entries.
    for (int i = 0; i < names.length; i++)
    {
      style += ("          <PieSlice name=\"" + XMLUtil.replaceXMLEntities(names[i]) + "\"");
      style += (" color=\"" + XMLUtil.replaceXMLEntities(colors[i]) + "\" />\n");
    }
    style += ("           </PieChartStyle>\n" + "        </AdvancedStyle>\n" +
              "    </style>\n");

    dynamicStyleHash.put(styleName, style);
    mRequest.setDynamicStyles(dynamicStyleHash);
  }

  public void addMarkerStyle(FoiRequest mRequest, String styleName,
                             int shape, String stroke, String fill,
                             String width, String height, String points,
                             String radius)
  {
    Hashtable dynamicStyleHash = mRequest.getDynamicStyles();

    String shapeElement = "";
    // Codes 1, 2 and 4 write a points-based element from the points string and code 3 writes a
    // circle from radius; any other code leaves shapeElement empty.
    switch (shape)
    {
      case 1:
        shapeElement = "polygon points=\"" + points + "\"";
        break;
      case 2:
        shapeElement = "polyline points=\"" + points + "\"";
        break;
      case 4:
        shapeElement = "rect points=\"" + points + "\"";
        break;
      case 3:
        shapeElement = "circle r=\"" + radius + "\"";
        break;
    }

    String sizeStyle = "";
    // Width and height are added only when non-empty; with only a height the output is
    // "height:..." with no width part.
    if (width != null && width.length() > 0)
    {
      sizeStyle = "width:" + XMLUtil.replaceXMLEntities(width) + ";";
    }
    if (height != null && height.length() > 0)
    {
      sizeStyle += ("height:" + XMLUtil.replaceXMLEntities(height));
    }
    // Stroke and fill always end with ";" so the size part can follow directly; stroke "red", fill
    // "blue", width "8" and height "8" give style="stroke:red;fill:blue;width:8;height:8".
    String strokeStyle = "stroke:" + XMLUtil.replaceXMLEntities(stroke) + ";";
    String fillStyle = "fill:" + XMLUtil.replaceXMLEntities(fill) + ";";

    String style = "    <style name=\"" + XMLUtil.replaceXMLEntities(styleName) +
        "\">\n" + "    " + "  <svg>\n" + "    " + "    <g class=\"marker\"" +
        " style=\"" + strokeStyle + fillStyle + sizeStyle + "\">\n" + "    " +
        "      <" + shapeElement + " />\n" + "    " + "      </g>\n" +
        "    " + "    </svg>\n" + "    " + "</style>\n";

    dynamicStyleHash.put(styleName, style);
    mRequest.setDynamicStyles(dynamicStyleHash);
  }

  /* Utility function to be used from init() method. It retrieves an
      init parameter. If this is not defined, the specified default
      value is returned.
   */
  private String getInitParameter(String name, String def)
  {
    String m;
    m = getInitParameter(name);
    // An empty value counts as unset, so both a missing and a blank parameter return the default.
    if (m == null || m.equals(""))
    {
      return def;
    }
    return m;
  }

  private void sendResponse(String str, HttpServletResponse response) throws
      IOException
  {
    response.setContentType("text/plain");
    PrintWriter out = new PrintWriter(new OutputStreamWriter(
        response.getOutputStream(), "UTF8"), true);
    out.println(str);
    out.close();
  }

  private void sendGZippedResponse(String str, HttpServletResponse response)
  {
    response.setHeader("Content-Encoding", "gzip");
    response.setContentType("text/plain");
    GZIPOutputStream zos;
    try
    {
      zos = new GZIPOutputStream(response.getOutputStream());
      zos.write(str.getBytes("UTF8"));
      zos.close();
    }
    catch (Exception exc)
    {
    }
  }

  private void dumpURLParams(HttpServletRequest req, Logger msgLogger)
  {
    StringBuffer sb = new StringBuffer(512);
    sb.append("  Servlet URL parameters (" + req.getServletPath() + "):" +
              "\n");
    Enumeration paramNames = req.getParameterNames();
    while (paramNames.hasMoreElements())
    {
      String paramName = (String) paramNames.nextElement();
      String paramValue = req.getParameter(paramName);
      sb.append("    [" + paramName + "] [" + paramValue + "]" + "\n");
    }
    sb.append("  End of servlet URL parameters (" + req.getServletPath() +
              ")." + "\n");
    msgLogger.finest(sb.toString());
  }

  private void sendImage(BufferedImage img, HttpServletResponse response,
                         FoiRequest foiRequest) throws IOException
  {
    // The content type is set before the output stream is taken and before any bytes are written.
    response.setContentType("image/png");
    ServletOutputStream outStream = response.getOutputStream();

    // Only for this format value is the 24-bit image converted with Quantizer.rgb24to8, using the
    // request's background colour, before encoding; every other format is encoded unchanged.
    if (foiRequest.format == 26)
    {
      img = (BufferedImage) Quantizer.rgb24to8(img, foiRequest.backgroundColor, true);
    }
    PNGMaker pngMaker = new PNGMaker(outStream);

    pngMaker.encode(img);

    outStream.flush();
    // Closing the stream ends the response, so nothing can be written after this point; img.flush
    // then releases the image's cached resources.
    outStream.close();
    img.flush();
  }

  // 把文件中的内容传给response
  private void sendImageFile(HttpServletResponse response, File imageFile)
  {
    int bytes = 0;
    FileInputStream fis = null;
    byte[] data = new byte[2048];
    try
    {
      response.setContentType("image/png");
      fis = new FileInputStream(imageFile);
      while ( (bytes = fis.read(data)) > 0)
      {
        response.getOutputStream().write(data, 0, bytes);
      }
    }
    catch (Exception exc)
    {
    }
    finally
    {
      try
      {
        fis.close();
      }
      catch (Exception exc2)
      {
      }
      try
      {
        response.getOutputStream().flush();
        response.getOutputStream().close();
      }
      catch (Exception exc3)
      {
      }
    }
  }

  private String getAJAXResponse(FoiRequest foiRequest, String xmlStr)
  {
    if (foiRequest.jsCallBackId == null)
    {
      return xmlStr;
    }
    return foiUtil.getJSWrapper(xmlStr, foiRequest.jsCallBackId);
  }

  /**
   * Used to turn a missing request parameter into "" rather than null.
   */
  private static String getString(Object obj)
  {
    if (obj == null)
    {
      return "";
    }
    return obj.toString();
  }

  /**
   * With a Document the whole layer name is the theme; without one, the theme is everything after
   * the first dot, so "a.b.c" gives "b.c" and "poi" with no dot gives "poi". A null layer gives
   * null.
   */
  private static String getThemeFromFOILayer(String foiLayer, Document dom)
  {
    String theme = null;
    if (foiLayer != null)
    {
      if (dom != null)
      {
        theme = foiLayer;
      }
      else
      {
        int pos = foiLayer.indexOf(".");
        if (pos < 0)
        {
          return foiLayer;
        }
        theme = foiLayer.substring(pos + 1);
      }
    }
    return theme;
  }

  private static String getDSFromFOILayer(String foiLayer, Document dom)
  {
    String ds = null;
    if (foiLayer != null)
    {
      if (dom != null)
      {
        // With a Document, the data source is the datasource attribute of the first jdbc_query
        // element, and a document with no such element gives null; the cast relies on the parser
        // producing XMLElement nodes.
        NodeList nl = dom.getElementsByTagName("jdbc_query");
        if (nl.getLength() <= 0)
        {
          return null;
        }
        XMLElement e = (XMLElement) nl.item(0);
        ds = e.getAttribute("datasource");
      }
      else
      {
        // Without a Document, the data source is the text before the first dot, so "a.b.c" gives
        // "a", while a name with no dot gives null rather than the whole name.
        int pos = foiLayer.indexOf(".");
        if (pos < 0)
        {
          return null;
        }
        ds = foiLayer.substring(0, pos);
      }
    }
    return ds;
  }

  public static long numFOIRequests = -8959302909032398848L;
}
