package com.solvoria.message.agent.hostel;

/**
 * Reuses the fields and encoding of GetHostelAroundRequest; only the message code differs.
 */
public class GetTAAroundRequest extends GetHostelAroundRequest
{

	public GetTAAroundRequest()
	{
		super.setMessageCode(570490967);
	}
}
