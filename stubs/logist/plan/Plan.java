// Stand-in for the logist platform: the steps of one vehicle from its start city.
package logist.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logist.task.Task;
import logist.topology.Topology.City;

public class Plan {
    public static final Plan EMPTY = new Plan(null);

    private final City start;
    private final List<Action> actions;

    public Plan(City start, Action... actions) {
        this.start = start;
        this.actions = new ArrayList<>(Arrays.asList(actions));
    }

    public void appendMove(City city) { actions.add(new Action(city, "Move(" + city + ")")); }
    public void appendPickup(Task task) { actions.add(new Action(null, "Pickup(" + task.id + ")")); }
    public void appendDelivery(Task task) { actions.add(new Action(null, "Delivery(" + task.id + ")")); }

    // the distance of the moves, from the start city
    public double totalDistance() {
        double total = 0;
        City at = start;
        for (Action action: actions) {
            if (action.moveTo != null) {
                total += at.distanceTo(action.moveTo);
                at = action.moveTo;
            }
        }
        return total;
    }

    @Override
    public String toString() {
        return actions.isEmpty() ? "(empty)" : "from " + start + ": " + actions;
    }
}
