/*
 * Sends one info item to each pipeline in list order.
 */
package org.velriren.ee.commons.pipeline;

import java.util.List;

import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.services.InfoPipeline;

public class InfoPipelineContainer implements InfoPipeline {
	private final List<InfoPipeline> pipelines;

	public InfoPipelineContainer(List<InfoPipeline> pipelines) {
		this.pipelines = pipelines;
	}

	@Override
	public boolean addInfo(SecurityInfo info) {
		boolean added = true;
		for(int i = 0, size = pipelines.size(); i < size; i++) {
			// &= does not short-circuit, so every pipeline sees the item even after one returns
			// false; the result is true only if all accept it, and true for an empty list.
			added &= pipelines.get(i).addInfo(info);
		}
		return added;
	}
}
