package com.solvoria.message.agent.hostel;

/**
 * Reuses the fields and encoding of GetHostelAroundRequest; only the message code differs.
 */
public class GetSceneryTicketAroundRequest extends GetHostelAroundRequest
{

	public GetSceneryTicketAroundRequest()
	{
		super.setMessageCode(570490969);
	}
}
