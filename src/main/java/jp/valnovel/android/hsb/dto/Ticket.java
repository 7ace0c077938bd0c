/*
 * Ticket sales site entry with a numeric id, name, URL and a type string, each with a getter and
 * setter.
 */
package jp.valnovel.android.hsb.dto;

public class Ticket {
	int ticket_site_id;
	String ticket_site_name;
	String ticket_site_url;
	/**
	 * type is a free string, and no values are checked here.
	 */
	String type;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getTicket_site_id() {
		return ticket_site_id;
	}
	public void setTicket_site_id(int ticket_site_id) {
		this.ticket_site_id = ticket_site_id;
	}
	public String getTicket_site_name() {
		return ticket_site_name;
	}
	public void setTicket_site_name(String ticket_site_name) {
		this.ticket_site_name = ticket_site_name;
	}
	public String getTicket_site_url() {
		return ticket_site_url;
	}
	public void setTicket_site_url(String ticket_site_url) {
		this.ticket_site_url = ticket_site_url;
	}
}
