/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): file helpers.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public abstract class FileUtils {
	
	public static Document readFileToDocument(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取XML文件错误：" + file.getAbsolutePath(), e);
		}
	}
}
