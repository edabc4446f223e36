/*
 * Immutable map layer group with ID, name and layers; the layer array is kept and returned as the
 * same reference, so edits through getLayerNode are seen by the group.
 */
package com.drariria.gis;

import java.io.Serializable;

public final class GroupNode implements Serializable {
	private final String groupName;
	private final String groupId;
	private final LayerNode[] layerNode;

	public GroupNode(String groupId, String groupName,
			LayerNode[] layerNode) {
		super();
		this.groupId = groupId;
		this.groupName = groupName;
		this.layerNode = layerNode ;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public LayerNode[] getLayerNode() {
		return layerNode;
	}	
}
