package mn.goody.android.arcviewer;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * This class represents a hierarchical filetree that corresponds to the contents
 * of an archive. branches can be inserted, nodes can be removed
 */
public class ArchiveTree {
	
	/**
	 * Top-level nodes in insertion order. A node lands here when no existing root directory
	 * prefixes its entry name.
	 */
	private Vector <Node> roots = null; 
	
	/** default constructor */
	public ArchiveTree() {
		roots = new Vector<Node>();
	}
	
	/** returns the a Vector of Node with all root items of this tree */
	public Vector<Node> getRoots() {
		return roots;
	}

	/** 
	 * Inserts a new tree branch, given the information of a single archive entry, as 
	 * a node below the deepest existing directory node whose name prefixes the entry name
	 * 
	 * @param e		the archive entry that shall establish a new branch of the tree
	 * @return pointer to the newly added node
	 */
	public Node insert(ArchiveEntry e) {
		Node n = new Node(e);		
		int i=0;

		// Plain string prefix test against each root's full entry name, and only the first match
		// counts. An entry inserted before its directory stays a root, since later inserts never
		// re-parent it.
		while ((i<roots.size()) && (!e.getName().startsWith(roots.get(i).getReference().getName())))
			i++;
		if ((i<roots.size()) && roots.get(i).getReference().isDirectory()) {   // new node is a child of an existing corresponding root node
			Node root = roots.get(i);
			while (true) {
				// Empty-bodied loop that stops at the first child whose entry name prefixes e's
				// name, or at size().
				for (i=0;(i<root.children.size()) && (! e.getName().startsWith(root.children.get(i).getReference().getName()));i++);
				// Descends only into directories. If the first match is a file, or nothing
				// matches, the node attaches at this level. The loop ends because each pass goes
				// one level deeper.
				if ((i<root.children.size()) && root.children.get(i).getReference().isDirectory()) {
					root = root.children.get(i); /* descend into the matching directory */
				} else {
					root.addChildNode(n);
					return n;
				}
			}
		} else { /* the new node will be a new root */
			roots.add(n);
			return n;	
		}
	}
	
	/** prints all nodes of this tree */
	public void print() {
		for (Node n : roots) 
			print(n,"");
	}
	
	/** prints the given node and descends recursively */
	public void print(Node n, String level) {
		System.out.println(level+n);
		if (!n.children.isEmpty()) {
			for (Node child : n.children) {
				print(child, level+"-");
			}
		}
	}
		
	/** 
	 * this represents a single tree node. The tree nodes are always instances from this
	 * class to maintain parent-child membership. 
	 * 
	 * objects of this class are for example obtained using the insert Method of the
	 * outer class
	 */
	public class Node {
		private Node parent;
		private Vector <Node> children;
		private ArchiveEntry reference;
		private long nodeSize;
		private String nodeName;

		public Node(ArchiveEntry entry) { 
			parent = null;
			reference = entry;
			children = new Vector<Node>();
			nodeSize = entry.getSize();
			// nodeName is the last path segment of the entry name
			String[] temp = entry.getName().split("/");
			// split drops trailing empty strings, so "a/b/" gives "b" and "a/b/c.txt" gives
			// "c.txt".
			nodeName = temp[temp.length-1];
		}

		/** prints this node */  
		public String toString() {
			return nodeName;
		}

		public String getNodeName() {
			return nodeName;
		}
		
		public void setNodeName(String name) {
			nodeName = name;
		}
		
		
		/** 
		 * removes this node then from its parent
		 */
		public void remove() {
			if (parent != null)
				parent.removeChild(this);
		}

		/** removes the given node from children */
		private void removeChild(Node n) {
			if (children.contains(n))
				children.remove(n);
		}

		/** sets the parent of the given node to this node and adds it to children Vector */
		public void addChildNode(Node n) {
			// The parent is set even when n is already a child, and a repeated add does not
			// duplicate it.
			n.parent = this;
			if (!children.contains(n))
				children.add(n);
		}

		/** 
		 * @return a complete deep copy of this node and all nodes in the subtree
		 */
		public Node deepCopy() {
			// Names are rebuilt from the entry, so a name set with setNodeName is not copied. The
			// copy's top node has no parent.
			Node newNode = new Node(reference);
			Iterator <Node> iter = children.iterator();
			while (iter.hasNext()) { 
				Node child = iter.next();
				newNode.addChildNode(child.deepCopy());
			}
			return newNode;
		}
		
		/**
		 * leaflevel 0 copies only this node, 1 adds its direct children, and so on.
		 */
		public Node deepCopyPrune(int leaflevel) {
			if (leaflevel < 0) throw new IllegalArgumentException("Depth is negative");
			Node newNode = new Node(reference);
			if (leaflevel != 0) {
				Iterator <Node> iter = children.iterator();
				while (iter.hasNext()) { 
					Node child = iter.next();
					newNode.addChildNode(child.deepCopyPrune(leaflevel-1));
				}
			}						
			return newNode;
		}
		
		/** @return the level within the filetree */
		public int getLevel() {
			// Counts ancestors, so a root is at level 0.
			int level=0;
			Node p = parent;
			while (p != null) {
				level++;	
				p = p.parent;
			} 
			return level;
		}
		
		/** @return all child nodes of this node */
		public List<Node> getChildren() {
			return children;
		}
		
		/** @return the parent node */
		public Node getParent() {
			return parent;
		}
		
		/** @return the Reference to the corresponding archive entry */
		public ArchiveEntry getReference() {
			return reference;
		}
		
		/** 
		 * set a new Reference to the corresponding archive entry 
		 * @param entry
		 */
		public void setReference(ArchiveEntry entry) {
			reference=entry;
		}
		
		/**
		 * Return the size of this node which is calculated during this operation.
		 * @return size of node
		 */
		public long getNodeSize() {
			// nodeSize doubles as the accumulator, so it is reset on each call. Only leaves
			// contribute: a directory with children adds its leaves' sizes, not its own entry
			// size.
			nodeSize=0;
			calcNodeSize(this);
			return nodeSize;
		}
		
		/**
		 * internal recursive method for calulating the node size
		 * @param n the Node to start from 
		 */
		private void calcNodeSize(Node n) {
			if (n.children.isEmpty())
				nodeSize += n.getReference().getSize();
			else
				for (Node c:n.children)
					calcNodeSize(c);
		}
		
		public String getSizeString() {
			String sizeStr = "";
			// Integer division truncates, so 1536 bytes gives "1 KB". A size of zero or less
			// yields "". This uses the entry's own size, not getNodeSize.
			if (reference.getSize() >= 1024*1024*1024)
				sizeStr = String.format("%d GB", reference.getSize()/(1024*1024*1024));
			else if (reference.getSize() >= 1024*1024)
				sizeStr = String.format("%d MB", reference.getSize()/(1024*1024));
			else if (reference.getSize() >= 1024)
				sizeStr = String.format("%d KB", reference.getSize()/(1024));
			else if (reference.getSize()>0 && reference.getSize() < 1024)
				sizeStr = ""+reference.getSize();
			return sizeStr;
		}
	}


	/** compares nodes by the name of their archive entry */ 
	public class NodeComparator implements Comparator<Node> {
		public int compare(Node o1, Node o2) {
			// Compares full entry paths, so "a/b" sorts before "a/c/d".
			return o1.getReference().getName().compareTo(o2.getReference().getName());
		}
	} 
	
}
