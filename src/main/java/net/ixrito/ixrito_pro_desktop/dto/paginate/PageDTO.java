package net.ixrito.ixrito_pro_desktop.dto.paginate;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list, with the absolute URLs of the pages around it (null at either end).
 */
public class PageDTO<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The URLs are absolute and can be requested as they are. A loop that follows nextPageUrl
	 * stops at null on the last page.
	 */
	@JsonProperty(value="data")
	private List<T> data;

	@JsonProperty(value="prev_page_url")
	private String prevPageUrl;

	@JsonProperty(value="next_page_url")
	private String nextPageUrl;

	public List<T> getData() {
		return data;
	}

	public String getPrevPageUrl() {
		return prevPageUrl;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}
}
