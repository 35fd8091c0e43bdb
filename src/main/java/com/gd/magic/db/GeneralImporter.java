/*
 * Imports rows of CSV-like text by running a Groovy script once per row. Three public entry points
 * use it. importDataFile reads a deploy file whose inline <header> block holds the script.
 * importDataOnly reads a data file and takes the script from a cached XML config under
 * /importdata. upload only previews the titles and sample rows of an uploaded file. importData
 * reads all rows, binds each one to the script as r, calls dealOneLine through the MagicFactory
 * proxy, reports progress, and stops at the first row that fails.
 */
package com.gd.magic.db;

import com.gd.magic.FileReceiver;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.progress.ProgressService;
import com.gd.magic.util.CSVReader;
import com.gd.magic.util.JSONFormatter;

import groovy.lang.Script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class GeneralImporter implements Service{
	static Logger logger = Logger.getLogger(GeneralImporter.class);
	EjbService ejbService = MagicFactory.getService(EjbService.class);
	ProgressService progressService = MagicFactory.getService(ProgressService.class);
	GeneralImporter proxy;
	/**
	 * Parsed XML configs keyed by the name given to getImportConfig; an entry is reused only while
	 * its file's lastModified equals the stamp stored when it was parsed.
	 */
	Map<String, ImportDataConfig> importConfigs  = new HashMap<String, ImportDataConfig>();
	
	/**
	 * 根据文件头返回可以导入的字段列表
	 */
	public List<ImportColumn> getImportColumns(String fileName){
		return getImportConfig(fileName).getColumns();
	}
	private ImportDataConfig getImportConfig(String fileName) {
		ImportDataConfig config = importConfigs.get(fileName);
		// Reparses when there is no cached entry or the XML file's timestamp has changed, so edits
		// to the file take effect on the next call.
		if(config !=null && config.getFile().lastModified() == config.lastModified ){
			//File has not been modified
		}else{
			File headF = MagicFactory.getDeployFile("/importdata/"+fileName+".xml");
			if (headF == null) {
				throw new MagicException("head file "+fileName + " not found");
			}
			config = new ImportDataConfig();
			config.file = headF;
			config.lastModified = headF.lastModified();
			try {
				SAXReader saxReader = new SAXReader();
				Document configDoc = saxReader.read(headF);
				Element root = configDoc.getRootElement();
				// Every column element needs both name and title; the first one missing either
				// aborts the load, and nothing is cached.
				List<Element> columnNodes = root.selectNodes("column");
				List<ImportColumn> columns = new ArrayList<ImportColumn>(columnNodes.size());
				ImportColumn column = null;
				for (Element columnNode : columnNodes) {
					column = new ImportColumn();
					column.name = columnNode.attributeValue("name");
					if(column.name==null){
						throw new MagicException(fileName+": column name cant be null");
					}
					column.title = columnNode.attributeValue("title");
					if(column.title==null){
						throw new MagicException(fileName+": column title cant be null");
					}
					columns.add(column);
				}
				config.setColumns(columns);
				Element scriptNode = (Element) root.selectSingleNode("script");
				if (scriptNode == null || scriptNode.getText() == null) {
					throw new MagicException(fileName+": script cant be null");
				}
				config.setScript(scriptNode.getText());
			}catch(MagicException e){
				// Rethrown as is, so the specific messages above are not wrapped in the generic
				// parse-failure message below.
				throw e;
			}catch (Exception e) {
				throw new MagicException(fileName+":解析文件头失败",e);
			}
			importConfigs.put(fileName, config);
		}
		return config;
	}

	/**
	 * 实现一条数据入库的过程，建议用一个事务处理
	 * @param script
	 * @param row
	 * @throws Exception
	 */
	void dealOneLine(Script script,Object row) throws Exception{
		// The same compiled Script is reused for every row, so r is overwritten before each run; r
		// is a String[] or a column-name map depending on the caller.
		script.setProperty("r", row);
		script.run();
	}
	
	private String getParamValue(String s, String param) {
		// For s = <header columns="5">, the token ' columns="' starts at index 7, and the text up
		// to the next quote, 5, is returned; a missing closing quote makes substring throw, which
		// parseInlineHeader wraps.
		String token = " " + param+"=\"";
		int tokenStart = s.indexOf(token);
		if (tokenStart> 0){
			int tokenEnd = s.indexOf("\"", tokenStart + token.length());
			return s.substring(tokenStart + token.length(), tokenEnd);
		}
		return null;
	}
	public GeneralImporter getProxy() {
		// Fetched lazily and kept for later calls.
		if (proxy == null) {
			proxy = MagicFactory.getProxy(GeneralImporter.class);
		}
		return proxy;
	}
	private Map<String, String> arrayToMap(String[] values, String[] columns) {
		Map<String,String> map = new HashMap<String,String>();
		// Walks values, not columns: extra columns are left out of the map, while a row with more
		// values than columns throws, and importData records that as the row's error.
		for(int i = 0;i<values.length;i++){
			map.put(columns[i], values[i]);
		}
		return map;
	}

	ImportResult importData(BufferedReader br,String script,int tokenCount,String[] columns) throws IOException{
		ImportResult result = new ImportResult();
		Long progress = progressService.init(logger, "开始检查数据标题");
		CSVReader reader = new CSVReader(br);
		//检查列标题
		if(columns!=null){
			tokenCount = columns.length;
			if(tokenCount==0){
				throw new MagicException("column titles can't be empty");
			}
			for(String column:columns){
				if(column==null){
					throw new MagicException("column titles can't contain empty value");
				}
			}
		}
		// Zero leaves the reader's own token handling in place; importDataFile passes 0 when its
		// header has no columns attribute.
		if (tokenCount > 0){
			reader.setTokenCount(tokenCount);
		}
		// All rows are read into memory before any is processed, which gives the total used for
		// the progress percentage.
		List<String[]> dataList = reader.readAll();
		int totalCount = dataList.size();
		String[] line = null;
		int count = 0;
		GroovyService groovyService = MagicFactory.getService(GroovyService.class); 
		Script scriptObj = groovyService.createScriptObj(script);
		for(;count<dataList.size();count++){
			line = dataList.get(count);
			try {
				// Called through getProxy() rather than directly, so each row passes through the
				// object MagicFactory.getProxy returns.
				getProxy().dealOneLine(scriptObj, columns==null? line : arrayToMap(line,columns));
				// Progress runs from 5 to 100 percent: at count 50 of 200 rows it is 5 +
				// round(0.25 * 95) = 5 + 24 = 29.
				if(count>0 && count %10 == 0){
					//每隔10条更新一次进度，太快了不行啊跟不上啊
					progressService.update(logger, progress,5+(int)Math.round(count*1.0/totalCount*95) , "已处理"+count+"行数据");
				}
			} catch (Throwable e) {
				// Any Throwable stops the import; count is not incremented, so it equals the
				// number of rows that succeeded before the failing line kept here.
				result.setError(e);
				result.setLine(line);
				break;
			}
		}
		// Reached on success and on failure alike, so the progress always ends at 100 and success
		// is reported as count.
		progressService.update(logger, progress,100 , "数据导入完成,共"+totalCount+"条数据,成功导入"+count+"条");
		result.setTotal(totalCount);
		result.setSuccess(count);
		return result;
	}
	
	/**
	 * 批量导入一个服务器端文件
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	public ImportResult importDataFile(final String fileName) throws IOException {
		// The file must begin with a <header> block; parseInlineHeader consumes it from br, so
		// importData sees only the data rows after it, decoded with the helper's encoding.
		InputStream is = MagicFactory.getDeployFileStream(fileName);
		BufferedReader br = null;
		if (is == null) {
			throw new MagicException("没有发现文件" + fileName);
		}
		try {
			br = new BufferedReader(new InputStreamReader(is, MagicFactory.getHelper().getEncoding()));
			InlineDataHeader dataHeader = parseInlineHeader(br);
			// No column names are passed, so the script receives each row as a String[].
			return importData(br, dataHeader.getScript(), dataHeader.getTokenCount(), null);
		} finally {
			// Both the stream and the reader are closed, and close failures are ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// ignore
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
	/**
	 * 接收上传的数据文件，取得标题和前若干条样本记录
	 * @param req
	 * @param response
	 */
	public void upload(Request req, Response response) throws IOException {
		FileReceiver fr = null;
		try {
			fr = new FileReceiver();
			// The multipart field named dataFile is routed into fr; a missing upload or any
			// failure here is reported as an error JSON and ends the request.
			Map fields = new HashMap();
			fields.put("dataFile", fr);
			req.prepareMultiPart(fields);
			if (!fr.isReceived()) {//是否上传了数据
				throw new Exception("没有上传数据");
			}
		} catch (Throwable e) {
			logger.error("error while uploading",e);
			response.getWriter().println("{error:'" + e.getMessage() + "'}");
			return;
		}
		Map uploadResult = new HashMap();
		BufferedReader br = null;
		File file = fr.getFile();
		try {
			uploadResult.put("serverFileName", file.getAbsolutePath());
			String encoding = req.getParameter("fileEncoding");
			// Defaults to GBK when no fileEncoding parameter is sent.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
					encoding != null ? encoding : "GBK"));
			String[] titles = null;
			CSVReader reader = new CSVReader(br);
			List<String[]> samples = new ArrayList<String[]>();
			String[] nextLine = reader.readNext();
			// The first record is taken as titles; it is null for an empty file.
			titles = nextLine;
			int count = 0;
			int sampleSize = 20;
			try{
				// sampleSize stays at 20 when the parameter is missing or not an integer.
				sampleSize = Integer.parseInt(req.getParameter("sampleSize"));
			}catch(Exception e){
				//ignore
			}
			System.out.println("sampleSize:"+sampleSize);
			// Stops after sampleSize rows; one more row is read and dropped when the file is
			// longer.
			while ((nextLine = reader.readNext()) != null) {
				if (count < sampleSize) {
					samples.add(nextLine);
				} else {
					break;
				}
				count++;
			}
			uploadResult.put("titles", titles);
			uploadResult.put("samples", samples);
			// The reply carries the server-side absolute path, the titles and the samples as JSON.
			response.getWriter().println(JSONFormatter.objectToStr(uploadResult));
		} catch (IOException e) {
			logger.error("error while parsing data",e);
			response.getWriter().println("{error:'" + e.getMessage() + "'}");
			return;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					// ignore
				}
			} ;
		}
	}
	/**
	 * 解析一个数据文件并导入到数据库，数据文件第一行为标题
	 * @param headFile
	 * @param dataFile
	 * @return
	 * @throws IOException 
	 */
	public ImportResult importDataOnly(String headFile,String dataFile,String[] columns,String encoding) throws IOException{
		 BufferedReader brData = null;
		try{
			//首先读取文件标题
			brData = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile),
					encoding != null ?encoding:"GBK"));
			CSVReader reader = new CSVReader(brData);
			// The title line is skipped because the column names come from the caller, not from
			// the file.
			reader.readNext();//读掉标题 
			//获取导入脚本
			ImportDataConfig importConfig = getImportConfig(headFile);
			// Checked after the file is opened; the finally block still closes it.
			if(columns==null){
				throw new MagicException("没有定义数据列");
			}
			// Each row becomes a map keyed by columns, with tokenCount set to columns.length.
			ImportResult result = importData(brData,importConfig.getScript(), columns.length, columns);
			// A failed row is only logged; the result is still returned with the error, the line
			// and the success count.
			if(result.getError()!=null){
				logger.error("数据导入发生错误",result.toException());
			}
			return result;
		}finally{
			if(brData!=null){try{brData.close();}catch(Exception e){}}
		}
		
	
	}
	private InlineDataHeader parseInlineHeader(BufferedReader input) {
		InlineDataHeader dataHeader = new InlineDataHeader();
		try {
			String header = "<header";
			String s = input.readLine();
			// The first line must begin with <header; its optional columns attribute gives
			// tokenCount.
			if (s == null || !s.startsWith(header)) {
				throw new MagicException("错误的文件头,文件头必须是" + header);
			}
			String paramValue = getParamValue(s, "columns");
			if (paramValue != null) {
				dataHeader.setTokenCount(Integer.parseInt(paramValue));
			}
			s = input.readLine();
			StringBuffer commandList = new StringBuffer();
			String end = "</header>";
			// Every line up to one starting with </header> becomes the script, each followed by
			// \n\r; reaching end of input first is an error.
			while (s != null && !s.startsWith(end)) {
				commandList.append(s);
				commandList.append("\n\r");
				s = input.readLine();
			}
			if (s == null) {
				throw new MagicException("错误的文件头，没有结束字符串:" + end);
			}
			dataHeader.setScript(commandList.toString());
			return dataHeader;
		} catch (Exception e) {
			// Every failure here, including the MagicExceptions above and a non-numeric columns
			// value, is rewrapped with this message and kept as the cause.
			throw new MagicException("解析文件头失败", e);
		}
	}

	
}
