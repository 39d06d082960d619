/*
 * Applies schema additions described in one XML file per configured data source. For each data
 * source it reads "<datasource>_DtoDbAdds.xml" from a properties directory and walks the root
 * element's children in document order. A createTable element creates its table when it is absent,
 * or reconciles columns against the create statement when the table exists. A patch element runs
 * column reconciliation, SQL and external commands, but only when its table, column and index
 * conditions hold. Each element opens its own DBConnect and closes it in a finally block, and any
 * exception stops all remaining elements and data sources.
 */
package com.melvitro.util;

import com.spirit.xds.codes.mapping.DtoCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.db.DBConnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DtoDbAdds
{
  
  /**
   * Progress goes to the given log; failures are not caught here and reach the caller.
   */
  public static void doDbPatch(ArchiveLogMessage log) throws Exception
  {

    // mkdir creates only the last directory level and its result is ignored, so an already
    // existing directory is not an error.
    File f = DtoCodeMapper.instance().getPropFile("DtoDbAdds","DtoDbAdds","|DtoDbAdds");
    f.mkdir();
    
    // Keys are DTO group names and values their DataSourceCfg; HashMap iteration order is
    // unspecified, so the order in which data sources are patched can vary between runs.
    HashMap map = DataSourceCfgs.instance().getMapDsCfgs();
    Iterator it = map.keySet().iterator();
    String dtoGr = null;
    while (it.hasNext())
    {
      dtoGr = (String)it.next();
      DataSourceCfg dsCfg = (DataSourceCfg)map.get(dtoGr);
      // The file name is the datasource name with "java:/" removed, e.g. "java:/ArchiveDS" looks
      // for "ArchiveDS_DtoDbAdds.xml" in the directory above.
      String ds = dsCfg.getDatasource().replaceAll("java:/","").trim();
      File ff = new File(f,ds+"_DtoDbAdds.xml");
      // A missing file is only logged, so data sources without additions are skipped.
      if (!ff.exists()) 
      {
        log.addInfo("DtoDbAdds not found >"+ff.getAbsolutePath());  
        continue;  
      }
      
      log.addInfo("DtoDbAdds.read file >"+ff);   
      DocumentBuilderFactory factory = DocumentBuilderFactoryImpl.newInstance();
      // no external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      FileInputStream fIn = new FileInputStream(ff);
      try {
        Document doc = builder.parse(fIn);
        Element elemRoot = doc.getDocumentElement();
  
        // Only element children of the root are acted on; text, comment and whitespace nodes are
        // passed over. Elements run in document order, so a createTable must come before patches
        // whose conditions test its table.
        for (Node child = elemRoot.getFirstChild(); child != null; child = child.getNextSibling()) 
        {
          if (child.getNodeType() == Node.ELEMENT_NODE) 
          {
            // Unknown element names produce a warning and processing continues with the next
            // sibling.
            if (child.getNodeName().equals("createTable"))
              handleCreate(dsCfg,child,log);
            else if (child.getNodeName().equals("patch"))
              handlePatch(dsCfg,child,log);
            else
              log.addWarn("DtoDbAdds unknown node found >"+child.getNodeName()+" should be 'createTable'");
          }
        }  
      }
      finally { if(fIn!=null) fIn.close();}
    }
  }
  /**
   * Runs one patch element: attributes absent from the XML read as empty strings, and every value
   * is logged before anything touches the database.
   */
  private static void handlePatch(DataSourceCfg dsCfg,Node child,ArchiveLogMessage log) throws Exception
  {
    String name = child.getAttributes().getNamedItem("name")==null?"":child.getAttributes().getNamedItem("name").getNodeValue();
    String table = child.getAttributes().getNamedItem("table")==null?"":child.getAttributes().getNamedItem("table").getNodeValue();
    String sql = child.getAttributes().getNamedItem("sql")==null?"":child.getAttributes().getNamedItem("sql").getNodeValue();
    String onlyIftable = child.getAttributes().getNamedItem("onlyIftable")==null?"":child.getAttributes().getNamedItem("onlyIftable").getNodeValue();
    String onlyIfIndex = child.getAttributes().getNamedItem("onlyIfIndex")==null?"":child.getAttributes().getNamedItem("onlyIfIndex").getNodeValue();
    String onlyIfColumn = child.getAttributes().getNamedItem("onlyIfColumn")==null?"":child.getAttributes().getNamedItem("onlyIfColumn").getNodeValue();
    String checkColumns = child.getAttributes().getNamedItem("checkColumns")==null?"":child.getAttributes().getNamedItem("checkColumns").getNodeValue();
    String checkColumnsValues = child.getAttributes().getNamedItem("checkColumnsValues")==null?"":child.getAttributes().getNamedItem("checkColumnsValues").getNodeValue();
    String exec = child.getAttributes().getNamedItem("exec")==null?"":child.getAttributes().getNamedItem("exec").getNodeValue();
        
    log.addInfo("********************************* DtoDbAdds.handlePatch ********************************* "+name);
    log.addInfo("DtoDbAdds.handlePatch.table : '"+table+"'");
    log.addInfo("DtoDbAdds.handlePatch.onlyIftable : '"+onlyIftable+"'");
    log.addInfo("DtoDbAdds.handlePatch.onlyIfIndex : '"+onlyIfIndex+"'");
    log.addInfo("DtoDbAdds.handlePatch.onlyIfColumn : '"+onlyIfColumn+"'");
    log.addInfo("DtoDbAdds.handlePatch.sql : '"+sql+"'");
    log.addInfo("DtoDbAdds.handlePatch.checkColumns : '"+checkColumns+"'");
    log.addInfo("DtoDbAdds.handlePatch.checkColumnsValues : '"+checkColumnsValues+"'");
    log.addInfo("DtoDbAdds.handlePatch.exec : '"+exec+"'");
    DBConnect connect = null;

    try
    {
      // Three gates must all pass before any change: onlyIftable is checked as table existence,
      // then onlyIfColumn and onlyIfIndex against the patch's own table, and && skips the index
      // check when the column check fails. An empty condition string passes.
      connect =new DBConnect(dsCfg);     
      // Treffer für table ?
      if (checks(connect,onlyIftable,log,table,"table"))
      {
        log.addInfo("DtoDbAdds.handlePatch.only if table check true....");
        // dito column ?  
    		if (checks(connect,onlyIfColumn,log,table,"column") && checks(connect,onlyIfIndex,log,table,"index"))
        {
    		  // When checkColumns asks for it, columns are reconciled first, parsed from
    		  // checkColumnsValues as if it were a create statement; the sql attribute runs
    		  // afterwards and the exec commands last.
    		  HashMap<String, Boolean> chkColMap = getCheckColsMap(checkColumns);    		  
          if (chkColMap.get("check").booleanValue())
          {
            log.addInfo("DtoDbAdds.handlePatch start checkColumns == true .... table exists == true ......");
            checkColumns(dsCfg,connect,log,table,checkColumnsValues,chkColMap);
          }
          if (sql.trim().length()>0)
          {
            log.addInfo("DtoDbAdds.handlePatch execute sql ....."+sql);
            connect.executeInsertUpdate(connect.createPrepareStatment(sql,false));
          }
          if (exec.trim().length()>0)
          {
            log.addInfo("DtoDbAdds.handlePatch start runTExecs ....."+sql);
            // exec is a comma separated list, e.g. "a.sh x, b.sh" runs "a.sh x" then " b.sh"; the
            // leading space is harmless because Runtime.exec splits on whitespace. Blank entries
            // are skipped, and a nonzero exit code throws, so later commands and later elements do
            // not run.
            String [] execs = exec.split(","); 
            for (int i=0; i<execs.length; i++)
            {
              if (execs[i].trim().length()==0) continue;            
              log.addInfo("start runTExec for >"+execs[i]);
              int exitCode = runTExec(execs[i],log);
              log.addInfo("exitCode '"+exitCode+"' for >"+execs[i]);
              if (exitCode != 0) throw new Exception("exitCode '"+exitCode+"' for >"+execs[i]);
            }
          }
        }      
  		}
      else
      {
        log.addInfo("DtoDbAdds.handlePatch.only if table check false ...");
      }
        
    }
    finally
    {
      if (connect != null) connect.CloseConnection();
    }
  }
  /**
   * Handles one createTable element; table and sql are required, and for an existing table the
   * create statement itself serves as the column list for reconciliation.
   */
  private static void handleCreate(DataSourceCfg dsCfg,Node child,ArchiveLogMessage log) throws Exception
  {
    String name = child.getAttributes().getNamedItem("name")==null?"":child.getAttributes().getNamedItem("name").getNodeValue();
    String table = child.getAttributes().getNamedItem("table")==null?"":child.getAttributes().getNamedItem("table").getNodeValue();
    String sql = child.getAttributes().getNamedItem("sql")==null?"":child.getAttributes().getNamedItem("sql").getNodeValue();
    String checkColumns = child.getAttributes().getNamedItem("checkColumns")==null?"":child.getAttributes().getNamedItem("checkColumns").getNodeValue();
   
    log.addInfo("********************************* DtoDbAdds.handleCreate ********************************* "+name);
    log.addInfo("DtoDbAdds.handleCreate.table : '"+table+"'");
    log.addInfo("DtoDbAdds.handleCreatecheck.Columns : '"+checkColumns+"'");
    log.addInfo("DtoDbAdds.handleCreate.sql : '"+sql+"'");
    
    // This check runs before a connection is opened, so an incomplete element fails without
    // touching the database.
    if (table.length() == 0 || sql.length()==0) throw new Exception("table and sql cannot be empty !!!  :"+name); 
    DBConnect connect = null;

    try
    {
      connect =new DBConnect(dsCfg);     
      
      // Existence decides the branch: a missing table gets the full create statement, while an
      // existing one is only altered column by column when checkColumns contains y.
      if (DTOBaseHandle._DBTableExists(connect,table))
      {
        log.addInfo("DtoDbAdds.handleCreate table exists == true ......");
        HashMap chkColMap = getCheckColsMap(checkColumns);
        if (((Boolean)chkColMap.get("check")).booleanValue())
        {
          log.addInfo("DtoDbAdds.handleCreate start checkColumns == true .... table exists == true ......");
          checkColumns(dsCfg,connect,log,table,sql,chkColMap);
        }
        else
          log.addInfo("DtoDbAdds.handleCreate no checkColumns == false .... table exists == true ......");
      }
      else
      {
        log.addInfo("DtoDbAdds.handleCreate table exists == false..... create table .....");        
        connect.executeInsertUpdate(connect.createPrepareStatment(sql,false));
      }
        
    }
    finally
    {
      if (connect != null) connect.CloseConnection();
    }
    
  }
  /**
   * Parses a comma separated flag list: y or n in any case sets check, and add=, modify=, change=
   * and lenred= are true only when the entry ends with lowercase "=y". For "y, add=y, modify=Y"
   * the result is check=true, add=true, modify=false, change=false, lenred=false. A later entry
   * for the same key overwrites an earlier one, and any other nonblank entry throws.
   */
  private static HashMap<String, Boolean> getCheckColsMap(String checkColumns) throws Exception
  {
    HashMap<String, Boolean> map = new HashMap<String, Boolean>();
    String [] str = checkColumns.split(",");
    for (int i=0; i<str.length; i++)
    {
      if (str[i].trim().length()==0) continue;
      if (str[i].trim().startsWith("add="))
        map.put("add",str[i].trim().endsWith("=y")?new Boolean(true):new Boolean(false));
      else if (str[i].trim().startsWith("modify="))
        map.put("modify",str[i].trim().endsWith("=y")?new Boolean(true):new Boolean(false));
      else if (str[i].trim().startsWith("change="))
        map.put("change",str[i].trim().endsWith("=y")?new Boolean(true):new Boolean(false));
      else if (str[i].trim().startsWith("lenred="))
        map.put("lenred",str[i].trim().endsWith("=y")?new Boolean(true):new Boolean(false));
      else if (str[i].trim().equalsIgnoreCase("y"))
        map.put("check", new Boolean(true));
      else if (str[i].trim().equalsIgnoreCase("n"))
        map.put("check", new Boolean(false));
      else
        throw new Exception("DtoDbAdds.getCheckColsMap unknown value for checkColumns !!! should be add,modify,change,y or n !!!");
    }
    // Every key is filled with false when absent, so callers can unbox map.get(...) without a null
    // check; an empty checkColumns yields all five flags false.
    if (!map.containsKey("add"))    map.put("add",new Boolean(false));
    if (!map.containsKey("modify")) map.put("modify",new Boolean(false));
    if (!map.containsKey("add"))    map.put("add",new Boolean(false));
    if (!map.containsKey("change")) map.put("change",new Boolean(false));
    if (!map.containsKey("check"))  map.put("check",new Boolean(false));
    if (!map.containsKey("lenred")) map.put("lenred",new Boolean(false));

    return map;
  }
  /**
   * Compares each column definition in a create-style statement with database metadata and issues
   * alter table statements: change when the type name differs, modify when the type matches but
   * the length differs, add when the column is missing, each only if its flag is set. The
   * statement must wrap the column list in parentheses, and each definition needs a space after
   * the column name.
   */
  private static void checkColumns(DataSourceCfg dsCfg,DBConnect connect,ArchiveLogMessage log,String table,String sql,HashMap<String, Boolean> mapCheck) throws Exception
  {
    log.addInfo("DtoDbAdds.checkColumns start .......");
    // Takes the text between the first "(" and the last ")", e.g. "create table t (id int, amount
    // decimal(10,2))" gives "id int, amount decimal(10,2)".
    String columns = sql.substring(sql.indexOf("(")+1,sql.lastIndexOf(")"));
    log.addInfo("DtoDbAdds.checkColumns found columns >"+columns);
    // With none of add, change or modify enabled there is nothing to alter, so parsing and
    // metadata lookups are skipped; lenred alone changes nothing.
    if (!mapCheck.get("add").booleanValue() && !mapCheck.get("change").booleanValue() && !mapCheck.get("modify").booleanValue()) return;
    // Commas inside parentheses, as in "decimal(10,2)", belong to the type.
    String [] col = columns.split(",(?![^(]*\\))");
    // For the example above the split yields "id int" and "amount decimal(10,2)", and each entry
    // gets its own metadata lookup.
    for (int i=0; i<col.length; i++)
    {
      String columnN = col[i].trim();
      // The name is the text before the first space. When the definition holds a ")", the type
      // runs up to it, so "amount decimal(10,2) not null" gives "decimal(10,2".
      String colStr  = getColumnFromCrea(columnN).trim();
      String colType = getColumnTypeFromCrea(columnN).trim();
      // A type with no parenthesis keeps len 0, e.g. "id int"; "decimal(10,2" gives len 10.
      int len = 0;
      if (colType.indexOf("(") > -1)
      {
        // Only the first number inside the parentheses counts as length and the scale is dropped,
        // so decimal(10,2) and decimal(10,4) compare equal here.
        len = Integer.parseInt(colType.substring(colType.indexOf("(")+1,colType.length()).split(",")[0].trim());
        colType = colType.substring(0,colType.indexOf("(")).trim();
      }
      else
        colType = colType.trim();
      log.addInfo("DtoDbAdds.checkColumn >"+colStr+", type "+colType+", len >"+len);
      DatabaseMetaData md = connect.getConnection().getMetaData();                
      // Each returned row is compared on its own, so any matching row can trigger an alter
      // statement.
      ResultSet res = ConfigProps.specialize(dsCfg).getColumns(table,colStr,md);
      boolean found = false;
      while (res.next()) 
      {
        found = true;
        String name = res.getString("COLUMN_NAME").trim();                                             
        String type = res.getString("TYPE_NAME").trim();
        int size = res.getInt("COLUMN_SIZE");
        log.addInfo("DtoDbAdds.checkColumn column found >"+name+", type "+type+", len >"+size);
        // The length guard keeps a DB column wider than the XML length from being narrowed unless
        // lenred is set, e.g. DB varchar of size 50 against XML "text" with len 0 and lenred=n is
        // skipped; continue moves to the next metadata row.
        if (!type.equalsIgnoreCase(colType) && mapCheck.get("change").booleanValue())
        {
          if (!mapCheck.get("lenred").booleanValue() && size > len) {log.addWarn("DbSize > xmlSize  !!!!!!!!! do not change !!!!!!!!! lenred == false"); continue;}
          log.addWarn("DtoDbAdds.checkColumn type m i s m a t c h found (change) inDB >"+type+"."+size+" found in xml >"+colType+"."+len);
          connect.executeInsertUpdate(connect.createPrepareStatment("alter table "+table+" change "+colStr+" "+columnN,false));
        }
        else if (type.equalsIgnoreCase(colType) && len != size && mapCheck.get("modify").booleanValue())
        {
          // A type without parentheses has len 0, so XML "int" against a DB int of size 10 lands
          // here: with lenred=n the shrink guard skips it, with lenred=y a modify is issued.
          // datetime columns are never modified.
          log.addWarn("DtoDbAdds.checkColumn len m i s m a t c h found (modify) inDB >"+type+"."+size+" found in xml >"+colType+"."+len);
          if (!mapCheck.get("lenred").booleanValue() && size > len) {log.addWarn("DbSize > xmlSize  !!!!!!!!! do not modify !!!!!!!!! lenred == false"); continue;}
          if (type.equalsIgnoreCase("datetime")) {log.addWarn("!!!!!!!!! do not modify datetime !!!!!!!!! "); continue;}
          // Only the exact lowercase and uppercase spellings of "primary key" are removed before
          // the modify; mixed case such as "Primary Key" stays in the definition.
          String c = columnN.replaceAll("primary key","");c = c.replaceAll("PRIMARY KEY","");
          connect.executeInsertUpdate(connect.createPrepareStatment("alter table "+table+" modify "+c,false));
        }
      }
      res.close();
      // A missing column is added with its full definition from the XML, e.g. "alter table t add
      // amount decimal(10,2)".
      if (!found && mapCheck.get("add").booleanValue())
      {
        log.addWarn("DtoDbAdds.checkColumn column not found .... add "+columnN);
        connect.executeInsertUpdate(connect.createPrepareStatment("alter table "+table+" add "+columnN,false));
      }
      
    }
  }
  /**
   * Requires a space after the name; without one, indexOf gives -1 and substring(0,-1) throws
   * StringIndexOutOfBoundsException.
   */
  private static String getColumnFromCrea(String column)
  {
    column = column.trim();
    return column.substring(0,column.indexOf(" ")).trim();
  }
  /**
   * Returns the type token: up to the first ")" if there is one (the ")" excluded), otherwise the
   * first word after the name, e.g. "id int not null" gives "int".
   */
  private static String getColumnTypeFromCrea(String column)
  {
    column = column.trim();
    if (column.indexOf(")")>-1)
      return column.substring(column.indexOf(" "),column.indexOf(")")).trim();
    String x = column.substring(column.indexOf(" "),column.length()).trim();
    if (x.indexOf(" ")==-1)
      return x;
    return x.substring(0,x.indexOf(" ")).trim();
  }    
  /**
   * Evaluates a comma separated list of name.exists or name.not_exists entries, all of which must
   * hold. For checkWhat table the name is a table; for column and index it is looked up in the
   * given table. With table, "t1.exists,t2.not_exists" passes only if t1 exists and t2 does not.
   * An empty list passes, and any other value word throws.
   */
  private static Boolean checks(DBConnect connect,String checksCfg,ArchiveLogMessage log,String table,String checkWhat) throws Exception
  {
    log.addInfo("DtoDbAdds.checks start ......."+checkWhat);
    if (checksCfg.length()==0) 
    {
      log.addInfo("DtoDbAdds.checks lenght = 0 return true");
      return new Boolean(true);
    }
    String [] checks = checksCfg.split(",");
    log.addInfo("DtoDbAdds.checks found >"+checks.length);
    boolean found = false;
    int foundCnt = 0;
    for (int i=0; i<checks.length; i++)
    {
      found = false;
      String check = checks[i];
      // Splitting on the literal dot uses only the first two parts, so a name that itself contains
      // a dot fails the value check, and each entry must contain a dot so that cfg[1] exists.
      String [] cfg = check.split("\\.");
      log.addInfo("DtoDbAdds.check table >"+cfg[0]+", value >"+cfg[1]);  
      boolean exists = false;
      if (checkWhat.equals("table"))
        exists = DTOBaseHandle._DBTableExists(connect,cfg[0]);
      else if (checkWhat.equals("column"))
        exists = DTOBaseHandle._DBColumnExists(connect,table,cfg[0]);
      else if (checkWhat.equals("index"))
        exists = DTOBaseHandle._DBIndexExists(connect,table,cfg[0]);
      else
        throw new Exception("DtoDbAdds.check checkWhat unknown >"+checkWhat);
      if (cfg[1].equalsIgnoreCase("exists"))
        found = exists ? true: false;
      else if (cfg[1].equalsIgnoreCase("not_exists"))
        found = exists ? false: true;
      else 
        throw new Exception("DtoDbAdds.check value must be 'exists' or 'not_exists'");
      log.addInfo("DtoDbAdds.check "+checkWhat+" >"+cfg[0]+" exists = "+exists+" checkValue = "+cfg[1]+" result "+found);
      // Counting matches and comparing with the entry count makes the result an AND of all
      // entries; there is no early exit, so every entry is queried and logged.
      if (found) foundCnt++;
    }
    if (checks.length == foundCnt)
      return new Boolean(true);
    return new Boolean(false);
  }
  /**
   * Runtime.exec splits the string on whitespace and runs no shell, so quoting and pipes are not
   * interpreted. Stderr is read beside stdout, so a child that fills either pipe does not block.
   * Stdout is logged in full before stderr; the method then waits for the exit code.
   */
  private static int runTExec(String s,ArchiveLogMessage log) throws Exception
  {
    Process proc = Runtime.getRuntime().exec(s);
    ArrayList<String> errLines = new ArrayList<String>();
    // The lambda captures proc and errLines; errLines is read only after the join below, which
    // makes the reader thread's additions visible to this thread.
    Thread errReader = new Thread(() -> {
      try (BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
        String l;
        while ((l = err.readLine()) != null)  errLines.add(l);
      } catch (IOException e) { errLines.add(e.toString()); }
    });
    errReader.start();
    String line;        
    try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
      while ((line = br.readLine()) != null)  log.addInfo("runTExec >"+line);
    }
    errReader.join();
    for (String l : errLines)  log.addError("runTExec.Error >"+l);
    // waitFor is reached only after both output streams have ended, so it returns the exit code
    // once the child has closed its output.
    return proc.waitFor();
  }
}
