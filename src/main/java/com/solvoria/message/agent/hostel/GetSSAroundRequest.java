/*
 * Same fields and wire layout as GetHostelAroundRequest, sent under its own message code.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;

public class GetSSAroundRequest extends GetHostelAroundRequest {

	public GetSSAroundRequest() {
		super.setMessageCode(MessageCode.GET_SS_AROUND_REQUEST);
	}
}
