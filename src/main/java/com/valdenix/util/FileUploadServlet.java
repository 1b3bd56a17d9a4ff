/*
 * Accepts multipart POST requests, logs each plain form field, and writes each uploaded file into
 * a fixed directory under its base name. doPost parses the whole request with Commons FileUpload,
 * buffering items in the container's temp directory and logging progress through an anonymous
 * listener, then passes each file item to processUploadedFile. Any failure while parsing or saving
 * stops the loop and becomes an HTTP error: 400 for a parse failure, 500 for anything else.
 */
package com.valdenix.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class FileUploadServlet extends HttpServlet
{
	private static final Logger logger = Logger.getLogger(FileUploadServlet.class);

	@SuppressWarnings({ "unchecked", "serial" })
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		boolean isMultipart = ServletFileUpload.isMultipartContent(req);
		// Non-multipart requests are only logged; no error status is sent, so the client gets the
		// container's default response.
		if (!isMultipart) {
			logger.warn("Not file upload request!");
			return;
		}

		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletContext servletContext = this.getServletConfig().getServletContext();
		// Items too large to keep in memory spill to the servlet container's temp directory, which
		// the container publishes under this standard attribute.
		File repository = (File) servletContext.getAttribute("javax.servlet.context.tempdir");
		factory.setRepository(repository);

		ServletFileUpload upload = new ServletFileUpload(factory);

		// Set a listener to receive callbacks on upload progress.
		ProgressListener progressListener = new ProgressListener() {
			// Starts at -1 so the very first callback, which falls in bucket 0, is logged.
			private long lastHundredKBytes = -1;

			public void update(long pBytesRead, long pContentLength, int pItems) {
				// Logs once per 100,000-byte bucket: reads of 250,000 and 280,000 bytes both give
				// bucket 2, so only the first of those two logs.
				long hundredKBytes = pBytesRead / 100000;
				if (lastHundredKBytes == hundredKBytes) {
					return;
				}
				lastHundredKBytes = hundredKBytes;
				logger.info("We are currently reading item " + pItems);
				// -1 means the request did not declare its length.
				if (pContentLength == -1) {
					logger.info("So far, " + pBytesRead + " bytes have been read.");
				} else {
					logger.info("So far, " + pBytesRead + " of " + pContentLength + " bytes have been read.");
				}
			}
		};
		upload.setProgressListener(progressListener);

		List<FileItem> items = null;
		try {
			// Parse the request to get file items.
			items = upload.parseRequest(req);

			Iterator<FileItem> iter = items.iterator();
			FileItem item;
			String name;
			String value;
			while (iter.hasNext()) {
				item = iter.next();

				if (item.isFormField()) {
					name = item.getFieldName();
					value = item.getString();
					logger.info("Parm:" + name + "=" + value);
				} else {
					processUploadedFile(item);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to process request:" + e.getMessage(), e);
			// The first failing file ends the loop, and files written before it stay on disk.
			resp.sendError(e instanceof FileUploadException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private void processUploadedFile(FileItem item) throws Exception {

		String fieldName = item.getFieldName();
		String fileName = item.getName();
		String contentType = item.getContentType();
		boolean isInMemory = item.isInMemory();
		long sizeInBytes = item.getSize();
		logger.info("fieldName:" + fieldName);
		logger.info("fileName:" + fileName);
		logger.info("contentType:" + contentType);
		logger.info("isInMemory:" + isInMemory);
		logger.info("sizeInBytes:" + sizeInBytes);

		// Only the base name is used so a client-supplied path cannot leave the target directory.
		File uploadedFile = new File("/opt/test/" + FilenameUtils.getName(fileName));
		try {
			item.write(uploadedFile);
			logger.info("File saved to:" + uploadedFile);
		} catch (Exception e) {
			logger.error("Failed to process uploaded file:" + fileName, e);
			// Rethrowing after logging makes doPost log the failure again and answer 500.
			throw e;
		}
	}
}
