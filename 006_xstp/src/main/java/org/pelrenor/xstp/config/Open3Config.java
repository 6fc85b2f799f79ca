/*
 * Loads client and server configuration, either from schema defaults alone or from an XML file.
 * For a file, it scans the file's opening characters for the file-parser attribute and uses that
 * name to build a BaseTreeMessageParser. It then reopens the file as a SAX InputSource, parses it,
 * and hands the client-config and server-config children to ClientConfig and ServerConfig. The
 * static loadProps is the routine both of those classes use to fill each Properties section with
 * defaults and validated overrides.
 */
package org.pelrenor.xstp.config;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.pelrenor.xstp.base.ClientConfiguration;
import org.pelrenor.xstp.base.Configuration;
import org.pelrenor.xstp.base.ServerConfiguration;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.xml.sax.InputSource;

public class Open3Config implements Open3ConfigSchema,Configuration
  {
 // *---------------------------------------------------------------------------------*
 //  attributes
 // *---------------------------------------------------------------------------------*  
  private String _parserName;
  private InputSource _is;
  private BaseTreeMessageParser _parserInst;
  private ClientConfig _clientConfig;
  private ServerConfig _serverConfig;
  /**
   * Only this many characters from the start of the file are searched, so the parser attribute
   * must appear within the first 256.
   */
  private static final int BUF_SIZE = 256;
  
  public Open3Config()
    { _parserName = DEF_FILE_PARSER;
      _clientConfig = new ClientConfig(_parserName);
      _serverConfig = new ServerConfig(_parserName);
    }
    
  /**
   * Order matters: the parser name from extractParser is needed to build the parser, and
   * readConfigs needs both the parser and the input source. A failure to open or read the file
   * surfaces as IllegalArgumentException.
   */
  public Open3Config(String fileName)
    { loadParser(extractParser(fileName));
      loadInputSource(fileName);
      readConfigs();
    }
    
  public ClientConfiguration getClientConfig() { return _clientConfig; }
  public ServerConfiguration getServerConfig() { return _serverConfig; }
  
 // *---------------------------------------------------------------------------------*
 //  private methods
 // *---------------------------------------------------------------------------------*
  private void loadInputSource(String fileName) {
      _is = null;
      try {
        FileReader reader = new FileReader(fileName);
        _is = new InputSource(reader);
      }
      catch (Exception e) { throw new IllegalArgumentException("File ["+fileName+"] could not be opened."); }
  }
  
  private void loadParser(String parserName) {
    _parserInst = null;
    _parserInst = new BaseTreeMessageParser(parserName);
  }
  
  private String extractParser(String fileName) {
    _parserName = null;
    Reader reader = null;
    try { reader = new FileReader(fileName); }
    catch (Exception e) { throw new IllegalArgumentException("File ["+fileName+"] could not be opened."); }
    try {
      char[] buf = new char[BUF_SIZE];
      // One read call fills at most 256 characters; any unfilled slots stay as zero characters in
      // the string built below.
      if(reader.read(buf)<=0) throw new IllegalArgumentException("File ["+fileName+"] appears empty.");
      String ver = new String(buf);
      int index = ver.indexOf(FILE_PARSER);
      // A tag at position zero is rejected along with a missing one, since the check is index<=0.
      if(index<=0) throw new IllegalArgumentException("File ["+fileName+"] does not contain expected tag.");
      String fmt = FILE_PARSER+"=\"";
      // The value must start right after file-parser=" with no spaces. Example: for <open3-config
      // file-parser="X">, index is 14 and the prefix is 13 characters, so findex is 27, and the
      // next quote at 28 gives the value X.
      int findex = index + fmt.length();
      int findex2 = ver.indexOf('\"',findex);
      if(findex2<=0) throw new IllegalArgumentException("File ["+fileName+"] appears invalid.");
      _parserName = ver.substring(findex,findex2);
    } catch (IllegalArgumentException e1) { throw e1; } catch (Exception e2) { throw new IllegalArgumentException("Error while reading initial file information."); }
    return _parserName;
  }
  
  private void readConfigs() {
    if(_parserInst==null || _is==null) return;
    BaseTreeMessage base = _parserInst.parse(_is);
    // A null child passed here leaves that configuration at its defaults.
    _clientConfig = new ClientConfig(_parserName,base.getChild(CLIENT_CONFIG));
    _serverConfig = new ServerConfig(_parserName,base.getChild(SERVER_CONFIG));
  }
  
  /**
   * For each index i, tags[i] is first set to defaults[i]. It is then replaced by the body of a
   * same-named child of the section element, after that body is checked against types[i]. The
   * three arrays are read at the same index, so types and defaults need at least as many entries
   * as tags. A null props does nothing; a null base or a missing section keeps every default.
   */
  public static void loadProps(BaseTreeMessage base, Properties props, String section, String[] tags, int[] types, String[] defaults) {
    if(props !=null) {
        BaseTreeMessage section_msg = null;
        if (base != null) section_msg = base.getChild(section);
        for (int i = 0; i<tags.length; i++)
          { props.put(tags[i],defaults[i]);
            boolean replace = true;
            if(section_msg!=null) {
                BaseTreeMessage elem_node = section_msg.getChild(tags[i]);
                if (elem_node != null) {
                    String elem_body = elem_node.getValue();
                    // Null bodies never reach Properties.put, which rejects null: BOOLEAN stores
                    // false and STRING stores an empty string with replace cleared, while INT,
                    // CHAR and DECIMAL throw.
                    switch (types[i]) {
                        case BOOLEAN : if (elem_body == null) {
                                             props.put(tags[i],"false");
                                             replace = false;
                                             break;
                                         }
                                         else if (!elem_body.equalsIgnoreCase("true")&&!elem_body.equalsIgnoreCase("false"))
                                            throw new IllegalArgumentException("Invalid type for "+tags[i]+", expected Boolean - true or false");
                                         break;
                        case INT : if(elem_body==null) throw new IllegalArgumentException("Invalid data for "+tags[i]+", Integer cannot be null");
                                   // Parsing as Long accepts values beyond int range; for example
                                   // "12x" throws, while "3000000000" passes.
                                   try { Long.valueOf(elem_body); }
                                   catch(Exception e) { throw new IllegalArgumentException("Invalid type for "+tags[i]+", expected Integer - 0, 1, 2, etc."); }
                                   break;
                        case CHAR : if(elem_body==null) throw new IllegalArgumentException("Invalid data for "+tags[i]+", Character cannot be null");
                                   // Exactly one character is allowed, so "@" passes and "@@"
                                   // throws.
                                   if (elem_body.length() != 1) throw new IllegalArgumentException("Invalid data for "+tags[i]+", expected one Character - a, b, c");
                                   break;
                        case DECIMAL : if(elem_body==null) throw new IllegalArgumentException("Invalid data for "+tags[i]+", Decimal cannot be null");
                                   try { Float.valueOf(elem_body); }
                                   catch(Exception e) { throw new IllegalArgumentException("Invalid type for "+tags[i]+", expected Decimal - 1, 1.1, 2.3, etc."); }
                                   break;
                        case STRING : if(elem_body==null) { props.put(tags[i],new String()); replace = false; }
                                   break;
                        default : throw new IllegalArgumentException("Invalid type defined in config schema: "+types[i]);
                    }
                    if(replace) props.put(tags[i],elem_body);
                }
            }  
          }
    }
  }
  
}
