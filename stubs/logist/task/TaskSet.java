// Stand-in for the logist platform: the set of tasks handed to plan.
package logist.task;

import java.util.LinkedHashSet;

public class TaskSet extends LinkedHashSet<Task> {
}
