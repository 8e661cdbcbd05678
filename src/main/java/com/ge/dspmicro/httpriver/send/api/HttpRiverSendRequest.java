package com.ge.dspmicro.httpriver.send.api;

import com.ge.dspmicro.httpriver.send.impl.HttpRiverResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRiverSendRequest {
	protected static Logger _logger = LoggerFactory.getLogger(HttpRiverSendRequest.class);

	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	public static final String PROPKEY_CONTENT_TYPE = "contentType";
	public static final String PROPKEY_CONTENT_DISPOSITION = "contentDisposition";
	public static final String PROPKEY_CONTENT_DESCRIPTION = "contentDescription";

	public static final ContentType DEFAULT_CONTENT_TYPE = ContentType.DEFAULT_BINARY;

	private UUID transferId = UUID.randomUUID(); // transfer id
	private ContentType contentType; // content type for multipart entity
	private String contentDisposition; // content disposition for multipart entity
	private String contentDescription; // content description for multipart entity
	private InputStream stream; // data stream to be sent
	private String filename;

	/**
	 * 
	 * @param file
	 * @throws FileNotFoundException
	 */
	public HttpRiverSendRequest(File file) throws FileNotFoundException {
		this(new FileInputStream(file));
		filename = file.getName();
	}

	/**
	 * 
	 * @param inputStream data stream to be sent
	 */
	public HttpRiverSendRequest(InputStream inputStream) {
		setStream(inputStream);
		setContentType(DEFAULT_CONTENT_TYPE);
	}

	/**
	 * Get transfer id
	 * 
	 * @return
	 */
	public UUID getTransferId() {
		return transferId;
	}

	/**
	 * Get content type
	 * 
	 * @return the contentType
	 */
	public ContentType getContentType() {
		return this.contentType;
	}

	/**
	 * Set content type
	 * 
	 * @param newType the new content type
	 */
	public void setContentType(ContentType newType) {
		if (newType == null) {
			String msg = _resources.getString("HttpRiverSendRequest.contentType.null");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		this.contentType = newType;
	}

	/**
	 * @return the contentDisposition
	 */
	public String getContentDisposition() {
		return this.contentDisposition;
	}

	/**
	 * @param contentDisposition the contentDisposition to set
	 */
	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	/**
	 * @return the contentDescription
	 */
	public String getContentDescription() {
		return this.contentDescription;
	}

	/**
	 * @param contentDescription the contentDescription to set
	 */
	public void setContentDescription(String contentDescription) {
		this.contentDescription = contentDescription;
	}

	/**
	 * Get data stream
	 * 
	 * @return the stream
	 */
	public InputStream getStream() {
		return this.stream;
	}

	/**
	 * Set stream
	 * 
	 * @param inputStream the stream to set
	 */
	private void setStream(InputStream inputStream) {
		if (inputStream == null) {
			String msg = _resources.getString("HttpRiverSendRequest.stream.null");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		this.stream = inputStream;
	}
	
	/**
	 * Get filename of the file
	 * 
	 * @return filename
	 */
	public String getFileName() {
		return filename;
	}
}
