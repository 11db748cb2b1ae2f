/*
 * Inherits GetHostelAroundRequest's fields and encoding and changes only the message code.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;

public class GetTAAroundRequest extends GetHostelAroundRequest
{

	public GetTAAroundRequest()
	{
		super.setMessageCode(MessageCode.GET_TA_AROUND_REQUEST);
	}
}
