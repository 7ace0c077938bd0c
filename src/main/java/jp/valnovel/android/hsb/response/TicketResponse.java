/*
 * A single list named ticket, though it holds many entries; null when the reply lacks it.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.Ticket;

/**
 * The ticket sites selling the artist's tickets.
 */
public class TicketResponse extends Response {
	private ArrayList<Ticket> ticket;

	public ArrayList<Ticket> getTicket() {
		return ticket;
	}
}
