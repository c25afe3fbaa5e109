/*
 * A named tree node that reports its check state and exposes its children.
 */
package app.data;

import java.util.List;

public interface CheckableNode extends Named {
    CheckState getCheckState();
    List<? extends CheckableNode> getChildren();
}
