/*
 * Keeps an ordered, growable array of child widgets and points each added child's parent link back
 * to this group. Children are built from markup: parseChild turns a recognised tag into a widget,
 * and parseText wraps non-blank text in a MenuItem. findByName, replaceByName, removeChild and
 * collectLeaves all descend into nested groups, so they reach beyond direct children.
 */
package unnamed;

import java.util.Vector;

/* 可包含子节点的容器控件 */
public abstract class GroupNode extends Widget {
   // 子节点存储数组 | 子节点计数 | 解析时本节点的标签深度（-1=未解析）
   private Widget[] children = new Widget[4];
   /**
    * Only slots 0 to childCount-1 of children hold live entries; the rest are unused capacity.
    */
   public short childCount = 0;
   public int parseDepth = -1;

   /**
    * When the array is full its capacity doubles first, so the fifth child turns 4 slots into 8.
    */
   public final void addChild(Widget child) {
      if(this.children.length <= this.childCount) {
         this.growChildren();
      }
      this.children[this.childCount] = child;
      ++this.childCount;
      child.parent = this;
   }

   public final void removeChild(Widget child) {
      boolean found = false;
      for(int i = 0; i < this.childCount; ++i) {
         // Once the match is seen, each later slot takes its right neighbour, closing the gap:
         // removing B from [A,B,C] leaves [A,C] with count 2. Groups met before the match are
         // searched recursively.
         if(this.children[i] == child || found) {
            found = true;
            // On a full array the last slot has no right neighbour to copy, so it is left as is.
            if(i + 1 < this.children.length) {
               this.children[i] = this.children[i + 1];
            }
         } else if(this.children[i] instanceof GroupNode) {
            ((GroupNode)this.children[i]).removeChild(child);
         }
      }
      if(found) {
         --this.childCount;
      }
   }

   public final void removeChildAt(int index) {
      if(index >= this.children.length) {
         return;
      }
      this.removeChild(this.children[index]);
   }

   public final void clearChildren() {
      this.childCount = (short)0;
      this.children = new Widget[4];
   }

   /**
    * The replacement takes the old node's left and top so it keeps the same position; only the
    * first match found depth-first is replaced.
    */
   public final boolean replaceByName(String name, Widget newNode) {
      if(name == null) {
         return false;
      }
      for(int i = 0; i < this.childCount; ++i) {
         if(name.equals(this.children[i].name)) {
            newNode.left = this.children[i].left;
            newNode.top = this.children[i].top;
            this.children[i] = newNode;
            newNode.parent = this;
            return true;
         }
         if(this.children[i] instanceof GroupNode && ((GroupNode)this.children[i]).replaceByName(name, newNode)) {
            return true;
         }
      }
      return false;
   }

   public final Widget getChild(int index) {
      if(this.childCount > index && index >= 0) {
         return this.children[index];
      }
      return null;
   }

   public final int indexOfChild(Widget target) {
      for(int i = 0; i < this.childCount; ++i) {
         if(this.children[i] == target) {
            return i;
         }
      }
      return -1;
   }

   /**
    * An index equal to childCount appends at the end, and a larger index is ignored; otherwise
    * entries from the end back to index move one slot right.
    */
   public final void insertChild(Widget newChild, int index) {
      if(this.children.length <= this.childCount) {
         this.growChildren();
      }
      if(index > this.childCount) {
         return;
      }
      for(int i = this.childCount - 1; i >= index; --i) {
         this.children[i + 1] = this.children[i];
      }
      this.children[index] = newChild;
      newChild.parent = this;
      ++this.childCount;
   }

   /**
    * br makes an ElementLayout, a a MenuItem, i an ImageNode, tb a Block, tr a TableRow and td a
    * TableCell; other tags add nothing. Each child reads its own data from the reader before it is
    * attached.
    */
   public final void parseChild(AttributeReader p) throws Exception {
      String tagName;
      if((tagName = p.tagName).equals("br")) {
         ElementLayout child = null;
         (child = new ElementLayout(this)).parse(p);
         this.addChild(child);
      } else if(tagName.equals("a")) {
         MenuItem child = null;
         (child = new MenuItem(this)).parse(p);
         this.addChild(child);
      } else if(tagName.equals("i")) {
         ImageNode child = null;
         (child = new ImageNode(this)).parse(p);
         this.addChild(child);
      } else if(tagName.equals("tb")) {
         Block child = null;
         (child = new Block(this)).parse(p);
         this.addChild(child);
      } else if(tagName.equals("tr")) {
         TableRow child = null;
         (child = new TableRow(this)).parse(p);
         this.addChild(child);
      } else if(tagName.equals("td")) {
         TableCell child = null;
         (child = new TableCell(this)).parse(p);
         this.addChild(child);
      }
   }

   public final void parseText(AttributeReader p) throws Exception {
      String text;
      // Line breaks become spaces and the result is trimmed, so whitespace-only text adds no
      // child; the text goes into the new item's href.
      if((text = p.getText()) != null && (text = (text = (text = text.replace('\n', ' ')).replace('\r', ' ')).trim()).length() > 0) {
         MenuItem child = null;
         (child = new MenuItem(this)).href = text;
         this.addChild(child);
      }
   }

   private void growChildren() {
      Widget[] newArray = new Widget[this.children.length * 2];
      // Only the childCount live entries are copied into the doubled array.
      System.arraycopy(this.children, 0, newArray, 0, this.childCount);
      this.children = newArray;
   }

   /**
    * Pre-order search: this node's own name is tested before any child subtree.
    */
   public final Widget findByName(String name) {
      Widget d = null;
      if(this.name != null && this.name.equals(name)) {
         return this;
      }
      for(int i = 0; i < this.childCount; ++i) {
         if((d = this.getChild(i).findByName(name)) != null) {
            return d;
         }
      }
      return null;
   }
/**
 * A focusable child is added without descending into it; only a non-focusable group is searched
 * further. A null vector is replaced by a new one, and the same vector is returned after every
 * entry has been appended.
 */
public static Vector collectLeaves(GroupNode root, Vector vector) {
      if(vector == null) {
         vector = new Vector();
      }
      for(int i = 0; i < root.childCount; i++) {
         Widget widget;
         if((widget = root.getChild(i)).isFocusable()) {
            vector.addElement(widget);
         } else if(widget instanceof GroupNode) {
            collectLeaves((GroupNode)widget, vector);
         }
      }
      return vector;
   }
}
