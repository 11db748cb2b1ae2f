package com.solvoria.message.agent.hostel;

/**
 * Same body as GetHostelAroundRequest, including both radii; only the code differs.
 */
public class GetSSAroundRequest extends GetHostelAroundRequest {

	public GetSSAroundRequest() {
		super.setMessageCode(570490963);
	}
}
