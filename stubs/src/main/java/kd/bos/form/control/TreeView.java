/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.host.Forms;

/** A tree control: the nodes it shows, the focused and selected node, expanded nodes, and its click listeners. */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private boolean rootVisible = true;
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        for (TreeNode shown : nodes) {
            TreeNode parent = shown.getTreeNode(node.getParentid(), 100);
            if (parent != null) {
                if (parent.getChildren() != null) {
                    // the plug-in's child list may be unmodifiable (its lazy-load marker): the control writes into a copy
                    parent.setChildren(new ArrayList<>(parent.getChildren()));
                    parent.getChildren().removeIf(c -> c.getId().equals(node.getId()));
                }
                parent.addChild(node);
                return;
            }
        }
        nodes.removeIf(n -> n.getId().equals(node.getId()));
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void deleteNode(String parentId, String nodeId) {
        nodes.removeIf(n -> n.getId().equals(nodeId));
        for (TreeNode shown : nodes) {
            TreeNode parent = shown.getTreeNode(parentId, 100);
            if (parent != null && parent.getChildren() != null) {
                parent.getChildren().removeIf(c -> c.getId().equals(nodeId));
            }
        }
    }

    /** Replaces the shown node of the same id (its children included). */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
                return;
            }
            TreeNode old = nodes.get(i).getTreeNode(node.getId(), 100);
            if (old != null && old != node) {
                old.setText(node.getText());
                if (node.getChildren() != null) {
                    old.setChildren(node.getChildren());
                }
                return;
            }
        }
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void collapse(String nodeId) {
        expanded.remove(nodeId);
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new LinkedHashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
        treeState.selectedNodeIds.clear();
        treeState.selectedNodeIds.add(node.getId());
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** Asks the page to load the children of a node; the stand-in keeps the nodes it was given. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expanded.add(nodeId);
    }

    /** Clicks a node as the user would: after the current action the host fires the node click. */
    public void treeNodeClick(String parentId, String nodeId) {
        Forms.later(() -> Forms.clickNode((kd.bos.mvc.base.BaseView) getView(), getKey(), nodeId));
    }

    /** Fires the node click to the listeners (the host's part of a user's click). */
    public void fireTreeNodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        if (node != null) {
            focusNode(node);
        } else {
            treeState.selectedNodeIds.clear();
            treeState.selectedNodeIds.add(nodeId);
        }
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
        }
    }

    public TreeNode find(String nodeId) {
        for (TreeNode shown : nodes) {
            TreeNode node = shown.getTreeNode(nodeId, 100);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    @Override
    public Object state() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("nodes", nodes.toString());
        s.put("focus", treeState.focusNode == null ? null : treeState.focusNode.get("id"));
        s.put("expanded", expanded);
        return s;
    }

    /** The tree's client state: focused node (id, parentid, text) and selected ids. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final List<String> selectedNodeIds = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeIds;
        }
    }
}
