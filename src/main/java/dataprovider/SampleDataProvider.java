package dataprovider;

import hcapplet.DataProviderInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/*
 * Simple CSV-based DataProviderInterface implementation.  
 * This sample reads a CSV file.
 */
public class SampleDataProvider implements DataProviderInterface {
  private boolean DEBUG = true;

  // CSV_URL will be set equal to CSV_GZIP_URL when CSV_GZIP_URL is given.
  private BufferedReader csv_in = null;  // filtered reader for CSV file
  private char separator = ',';  // separator
  private Character EMPTY_COL_HDR_CHAR = new Character((char)127);
  private String EMPTY_COL_HDR_STR = EMPTY_COL_HDR_CHAR.toString();
  
  private int csvColumnCount;
  private int dpiDataTypeCount;
  private String[] csvColumnHeaders = null;
  private int[] csvColumnAttrIndex;  // for each item in the csvColumnHeaders list:
                                     // -1 denotes a non-matching item;
                                     // n>=0 denotes a matching name and the
                                     // index expected in the cellData[] array...
                                     // for each record read from the CSV file, 
                                     // cellData[csvColumnAttrIndex] will be populated 
  
  // CSV or other data source parameters; set by init() via passed info string
  String CSV_URL = null;         // URL for CSV file
  String CSV_GZIP_URL = null;    // URL for GZIP-compressed CSV file
  String CSV_ENCODING = null;    // encoding of the CSV input stream

  // init:  establishes the data connection and reads the column headers from 
  //        the csv file; also parses and saves other parameters from the info String
  public int init(URL docBase, URL codeBase, String infoString) {
    boolean isGzip = false;	
    int result = 0;  // presume success
    System.out.println ("SampleDataProvider.init: passed info string = " + infoString);
    // parse info String to set parameters item values
    try {
      parseInfoParams(infoString);
    } catch (Exception e) {
      System.err.println("SampleDataProvider: bad info string '" + infoString + "'");
      e.printStackTrace();
      return -1;
    }
    System.out.println ("SampleDataProvider.init: using CSV_URL = " + CSV_URL);
    if (CSV_GZIP_URL != null) {
      // The gzip URL takes precedence. The log line above still shows the value from before this
      // override.
      CSV_URL = CSV_GZIP_URL;
      isGzip = true;
    }
    String colHeaders;
    // no separator override is configured, so the default separator is kept
    String csv_sep = null;
    if (csv_sep != null && csv_sep.length() == 1) {
      separator = csv_sep.charAt(0);
    }
    try {
       // get a connection
       csv_in = getConnection(docBase, CSV_URL, isGzip);
       // get list of column headers;  the method used here is too simple
       // to deal with headers that have embedded separators
       colHeaders = csv_in.readLine();
       // because the parseStrings method does not assume quoted strings, we can 
       // use it here; the quotes are stripped off below
       csvColumnHeaders = parseStrings(colHeaders, separator);
       // A null or empty header line gives zero columns, and init still returns 0.
       csvColumnCount = csvColumnHeaders.length;
       System.out.println ("SampleDataProvider.init: read CSV header, setting csvColumnCount = " + csvColumnCount);
       // strip off any bars "|" and all characters from "|" onward
       for (int i=0;i<csvColumnCount;i++) {
          // strip off any double/embedded double-quotes
          String hdrStr = stripQuotesFromQuotedString(csvColumnHeaders[i]);
          // A header is null here only if it is unquoted and blank. A quoted "" header comes back
          // as an empty string and is kept as a normal header.
          if (hdrStr == null) {
             // Empty column headers are marked with EMPTY_COL_HDR_STR; such columns
             // are skipped when records are read.
             csvColumnHeaders[i] = EMPTY_COL_HDR_STR;
             System.out.println("Warning: empty column header, column " + i + " will be screened");
          }
          else {
            // Everything from the first bar onward is cut, so "Price|USD" becomes "Price".
            int x = hdrStr.indexOf('|');
            if (x != -1) {
               csvColumnHeaders[i] = hdrStr.substring(0, x);
            }
            else csvColumnHeaders[i] = hdrStr;
          }   
          System.out.println ("SampleDataProvider.init: csvColumnHeaders[" + i +"] = " + csvColumnHeaders[i]);
       }
    }   
    catch (Exception e) {
      String whichURL = (CSV_GZIP_URL != null) ? CSV_GZIP_URL : CSV_URL;
      System.err.println("SampleDataProvider: error getting data from '" + 
	whichURL + "'");
      e.printStackTrace();
      result = -1;
    }
    return result;
  }

  // publishCellAttributes:  here we set up an array of integers which (for each 
  //      position in the CSV header/record part of a line) contains either the index 
  //      in the list of requested attributes passed in (i.e. [0..n-1]) if it matches 
  //      a column header read from the CSV file, or -1 if it is a field not requested.
  //      Then, cellData[n] will be populated for each record read from the CSV file
  public int publishCellAttributes(String[] attributes) {
      int result = 0;
      // Call this only after init has set csvColumnCount and csvColumnHeaders.
      dpiDataTypeCount = attributes.length;
      System.out.println ("publishCellAttributes: number of attributes requested = "
                                              + dpiDataTypeCount);
      if (dpiDataTypeCount != csvColumnCount) {
         System.out.println ("Warning: dpiDataTypeCount is different than csvColumnCount");
      }
      boolean match = false;
      
      // here: loops over dpiDataType and sets all entries in csvColumnAttrIndex
      
      csvColumnAttrIndex = new int[csvColumnCount];
      for (int i=0;i<csvColumnCount;i++ ) {
         match = false;
         for (int j=0;j<dpiDataTypeCount;j++) {
            // The match is exact and case-sensitive, and the first equal attribute wins. Example:
            // headers [Name, Price, Qty] with attributes [Qty, Name] give [1, -1, 0]. If two
            // headers are equal, both map to the same slot and the later column's value overwrites
            // the earlier one.
            if (attributes[j].equals(csvColumnHeaders[i])) {
               match = true;
               csvColumnAttrIndex[i] = j;
               break;
            }
         }
         if (match) continue;
         else csvColumnAttrIndex[i] = -1;
      }
      // effectively, at this point csvColumnAttrIndex now contains the index into the 
      // request array of attributes delivered to publishCellAttributes() where there 
      // is a matching column header in the data source found.
      
      return result;
  }
  
  // loadCellData:  here, we read a single record from the CSV file, parse it 
  //   (removing the quotes around each field) and store the fields into the 
  //   cellData array delivered by reference; the return value is an int equal to 
  //   the count of fields stored into cellData[], or -1 at end of data or on error
  public int loadCellData(String[] cellData) {
    String[] columns;          // array to receive the parsed fields of each CSV record
    columns = new String[csvColumnCount];
    
    String s;                  // line of data returned from data source
    int cellDataCount = -1;    // count of number of valid entries contained in the cellData array
                               // returned by this call
    int numCols;               // number of columns (i.e. fields) in each row...
                               // remains the same

    try {
      // read either one line or one record into s... if CSV file contains embedded line breaks 
      // in quoted fields, then parseRecord will read the following lines and keep the line breaks
      if ((s = csv_in.readLine()) == null) {
	// no more data
	return cellDataCount;
      }
      // A blank line ends the data even if more records follow it.
      s = s.trim();
      if (s.length() == 0) { 
	// no more data
	return cellDataCount;
      }
      // parse csv record into array of columns
      // Note:  at most csvColumnCount columns are parsed... other items are ignored...
      numCols = parseRecord(s, csv_in, columns, csvColumnCount, separator);
      if (numCols != csvColumnCount) {
        System.out.println("loadCellData: parseRecord returned " + numCols + " items");
        System.out.println("Caution: CSV record has wrong number of fields... may be problem with data");
      }
      // Skip any columns with an empty header or without a matching requested attribute.
      cellDataCount = 0;
      for (int i=0;i<numCols;i++) {
         // Reference comparison on purpose: only the marker instance stored by init matches, while
         // a header whose text happens to equal the marker is a separate String object. Keep this
         // as == and never store a copy of the marker.
         if ((csvColumnHeaders[i] == EMPTY_COL_HDR_STR) || (csvColumnAttrIndex[i] == -1)) {
            continue;
         }
         // cellData must be at least as long as the attributes array passed to
         // publishCellAttributes. Slots with no matching column are not written, so they keep
         // whatever the caller left in them.
         cellData[csvColumnAttrIndex[i]] = columns[i];
         if (DEBUG && (csvColumnAttrIndex[i] == 144)) {
            System.out.println("cellData[" + csvColumnAttrIndex[i] + "] = " + cellData[csvColumnAttrIndex[i]]);
         }
         // A field stored as null still counts.
         cellDataCount++;
      }
    }
    catch (IOException ioe) {
      System.out.println("catch: IOException while reading CSV datasource");
      ioe.printStackTrace();
      cellDataCount = -1;
    }
    catch (Exception e) {
      System.out.println("catch: other Exception while reading CSV datasource");
      e.printStackTrace();
      cellDataCount = -1;
    }
    return cellDataCount;
  }

  // close:  closes the CSV stream
  public void close() {
     try {
      // csv_in stays non-null, so a later loadCellData gets an IOException from the closed reader
      // and returns -1.
      if (csv_in!=null) csv_in.close();
     } catch (Exception e) {System.out.println("SampleDataProvider: unable to close csv stream.");}
  }

  // private routines...
  
  // connection used to read the CSV file in a private method...
  private BufferedReader getConnection(URL base, String source, boolean isGzip) throws Exception {
    if (DEBUG && CSV_ENCODING != null) System.out.println("CSV_ENCODING = " + CSV_ENCODING);
    // Having installed default cookie handling, we then
    // remove all stored cookies by virtue of calling removeAll().
    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    CookieManager cookieManager = new CookieManager();
    CookieHandler.setDefault(cookieManager);
    // setDefault is JVM-wide, so every later URL connection shares this manager. Each call starts
    // it with an empty cookie store.
    cookieManager.getCookieStore().removeAll();

    // A relative source resolves against base, and an absolute URL is used as given.
    URLConnection urlConn = new URL(base, source).openConnection();
    // do not use cached content
    urlConn.setUseCaches(false);
    urlConn.setRequestProperty("Content-type", "text/plain");
    InputStream in = urlConn.getInputStream();
    InputStreamReader inr = null;
    try {
      // Decompression must wrap the byte stream before character decoding.
      if (isGzip) in = new GZIPInputStream(in);
      // Without CSV_ENCODING, the platform default charset applies. An unknown encoding name
      // throws, and init then returns -1.
      if (CSV_ENCODING == null) inr = new InputStreamReader(in);
      // specify an explicit encoding format
      else inr = new InputStreamReader(in, CSV_ENCODING);
    } catch (Exception e) {
      in.close();
      throw e;
    }
    if (DEBUG) System.out.println("InputStreamReader encoding used = " + inr.getEncoding());
    
    return new BufferedReader(inr);
  }
  
  // parseInfoParams:  reads "name=value" items separated by "|" from the info String
  private void parseInfoParams(String infoStr) {
    final String barStr = "|";
    final String eqStr = "=";

    // Names of the parameter items recognized in the info String
    final String CSV_URL_KEY = "CSV_URL";
    final String CSV_ENCODING_KEY = "CSV_ENCODING";
    final String CSV_GZIP_URL_KEY = "CSV_GZIP_URL";

    StringTokenizer strtoken;
    String s, name, value;
    int l;

    System.out.println("info parameters: ");
    // parse the info String passed as an argument to init, and display that list
    // of items to console
    strtoken = new StringTokenizer(infoStr, barStr);
    while (strtoken.hasMoreTokens()) {
      s = strtoken.nextToken();
      System.out.println("ParamString: " + s);
      // Each item must contain '='; otherwise substring throws, and init returns -1. The split is
      // at the first '=', so a value may itself contain '='. Unknown names are ignored,
      // and a later item overrides an earlier one.
      l = s.indexOf(eqStr.charAt(0));
      name = s.substring(0,l);
      value = s.substring(l+1);
      System.out.println("Name: " + name + " Value: " + value);
      if (name.equals(CSV_URL_KEY)) {
        CSV_URL = value;
      }
      else if (name.equals(CSV_ENCODING_KEY)) {
          CSV_ENCODING = value;
      }
      else if (name.equals(CSV_GZIP_URL_KEY)) {
          CSV_GZIP_URL = value;
      }
    } // end-while
  } // parseInfoParams

  private int parseRecord(String initBuffer, BufferedReader in, String[] columns, int columnCount, char separator) throws Exception {
    int col_num = 0;      // current column number 
    
    int idx = 0;                    // index into initBuffer, carried over from field to field
    int len = initBuffer.length();  // length of initBuffer
    char lastChar;        // the most recent char parsed

    // There is no early exit, so every call fills exactly columnCount slots. Fields missing from
    // a short record come out null, and fields beyond columnCount are never read.
    for (col_num = 0; col_num < columnCount; col_num++) {
      StringBuffer val = new StringBuffer();
      boolean seenChar = false;   // set once a non-blank character or an opening quote was seen
      boolean gobbleSpaces = true;
      boolean insideString = false;

      // Manual for readLine states that:
      // A line is considered to be terminated by any one of a line feed ('\n'), 
      // a carriage return ('\r'), or a carriage return followed immediately by a linefeed. 
      while ((idx < len) || insideString) {
	if (idx >= len) {
	  // Hit an EOLine while parsing a multiline string
	  initBuffer = in.readLine();
	  if (initBuffer == null) {
	    throw new Exception ("EOF before closing quote in record");
	  }
	  len = initBuffer.length();
	  idx = 0;
	  // The line terminator readLine removed is always rebuilt as "\n", even if it was \r\n.
	  val.append("\n");
	  // go around again, so an empty line inside quotes is read past rather than indexed
	  continue;
	}
	lastChar = initBuffer.charAt(idx);

	if (!insideString && (lastChar == separator)) {
	  // Reached end of field
	  break;
	}
	else if (insideString && (lastChar == '"') && (idx != len-1) && (initBuffer.charAt(idx+1) == '"'))  {
	  // Handle double quoted strings
	  gobbleSpaces = false;  // we don't want to trim the val.
	  val.append("\"");   
	  idx++;
	}
	else if (insideString && (lastChar == '"')) {
	  // Reached end of quoted field.
	  // Anything up to the next separator char (or the end of the line)
          // is skipped.
          // Characters between the closing quote and the next separator are dropped, so "ab"x,c
          // gives ab for this field. idx is left on the separator, and the idx++ after the loop
          // steps over it.
          while (++idx < len) {
            if (initBuffer.charAt(idx) == separator) {break;}
          }
	  break;
	}
	else {
	  // A quote outside quotes starts quoting even in mid-field. Any text already collected stays
	  // in val.
	  if (!insideString && (lastChar == '"')) {
	    // Begin quoted field
	    seenChar = true;
	    insideString = true;
	    gobbleSpaces = false;
	  }
	  else if (seenChar || insideString || !Character.isWhitespace(lastChar)) {
	    // Consume character
	    seenChar = true;
	    val.append(lastChar);
	  } 
	  else {
	    // Skip over leading whitespace outside of quotes
	  }
	}
	idx++;
      }
      
      columns[col_num] = val.toString();    
      // Only unquoted fields are trimmed. A quoted field keeps its inner and surrounding spaces.
      if (gobbleSpaces) {
         columns[col_num] = columns[col_num].trim();
      }
      // Any empty field becomes null, including a quoted "" field. This differs from
      // stripQuotesFromQuotedString, which keeps "" for a quoted empty header.
      if (columns[col_num].length() == 0) {
         columns[col_num] = null;
      }
      
      // step over the separator char and go around for another loop to build the next field.
      idx++;
    } // end-for 
    // col_num will be equal to columnCount on return in the normal case
    return col_num;
  }
  
  private String stripQuotesFromQuotedString(String str) throws Exception {
      if (str == null) return null;
      if (str.length() == 0) return null;
    
      int idx = 0;          // index into input
      int len;              // length of input
      char lastChar;        // the most recent char parsed

      StringBuffer val = new StringBuffer();
      boolean gobbleSpaces;
      boolean seenChar = false;   // set once a non-blank character or an opening quote was seen
      boolean insideString = false;
      gobbleSpaces = true;

      idx = 0;
      len = str.length();

      while (idx < len) {
	  lastChar = str.charAt(idx);

	  if (insideString && (lastChar == '"') && (idx != len-1) && (str.charAt(idx+1) == '"'))  {
	      // Handle double quoted strings by replacing with a single double-quote
	      gobbleSpaces = false;  // we don't want to trim the val.
	      val.append("\"");   
	      idx++;
	  }
	  else if (insideString && (lastChar == '"')) {
              // Reached end of quoted field.
              // Anything up to the next separator char (or the end of the string)
              // is skipped.
              // Header fields are already split on the separator, so this normally runs to the end
              // of the string and discards anything after the closing quote.
              while (++idx < len) {
		  if (str.charAt(idx) == separator) {break;}
              }
              // the quoted field was closed properly
              insideString = false;
              break;
          }
          else {
	      if (!insideString && (lastChar == '"')) {
		  // Begin quoted field
		  seenChar = true;
		  insideString = true;
		  gobbleSpaces = false;
	      }
	      else if (seenChar || insideString || !Character.isWhitespace(lastChar)) {
		  // Consume character
		  seenChar = true;
		  val.append(lastChar);
	      } 
	      else {
		  // Skip over leading whitespace outside of quotes
	      }
	  } 
          idx++;
      }
      // An unclosed quote in a header makes init fail with -1.
      if (insideString) {
	  // opening quote without a closing quote
	  throw new Exception ("End of string before closing quote");
      }
      
      String new_str = val.toString();
      if (gobbleSpaces) {
	  new_str = new_str.trim();
	  if (new_str.length() == 0) {
	      // return null rather than an empty string
	      new_str = null;
	  }
      }
      return new_str;
  }

  // this little helper procedure parses the header line read from the data 
  // source into a list of strings;  headers that contain separators will
  // NOT be handled correctly; an empty item at the start or between two separators is kept as ""
  private String[] parseStrings (String s, char sep) {
    String[] vec_string;

    if (s == null || s.length() == 0) {
      return new String[0];
    }
    // separator as a String, as required by StringTokenizer
    String sep_str = String.valueOf(sep);
    // The separators are returned as tokens too, so "a,,b" yields [a, "", b] and header i lines
    // up with record field i.
    StringTokenizer st = new StringTokenizer(s, sep_str, true);
    Vector v = new Vector(20, 10);
    String prev = sep_str;
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      if (!tok.equals(sep_str)) v.addElement(tok);
      else if (prev.equals(sep_str)) v.addElement("");
      prev = tok;
    }
    vec_string = new String[v.size()];
    v.copyInto(vec_string);
    return vec_string;
  }
} // end class SampleDataProvider
