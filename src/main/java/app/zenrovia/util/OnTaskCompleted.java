/*
 * Callback that receives the list of ids when a task finishes.
 */
package app.zenrovia.util;

import java.util.List;

public interface OnTaskCompleted {
    void processFinished(List<Long> ids);
}
