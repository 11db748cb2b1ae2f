/*
 * Keeps GetHostelAroundRequest's fields and encoding unchanged and swaps only the message code.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;

public class GetSceneryTicketAroundRequest extends GetHostelAroundRequest
{

	public GetSceneryTicketAroundRequest()
	{
		super.setMessageCode(MessageCode.GET_SCENERY_TICKET_AROUND_REQUEST);
	}
}
