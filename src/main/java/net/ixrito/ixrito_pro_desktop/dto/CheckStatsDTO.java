/*
 * Carries check counts read from the JSON keys month_number, for_month and total.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CheckStatsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All three fields are primitive ints, so any key missing from the payload leaves its field at
	 * 0.
	 */
	@JsonProperty("month_number")
	private int monthNumber;

	@JsonProperty("for_month")
	private int forMonth;

	@JsonProperty("total")
	private int total;

	public int getMonthNumber() {
		return monthNumber;
	}

	public void setMonthNumber(int monthNumber) {
		this.monthNumber = monthNumber;
	}

	public int getForMonth() {
		return forMonth;
	}

	public void setForMonth(int forMonth) {
		this.forMonth = forMonth;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
