// Stand-in for the logist platform: a task to pick up and deliver.
package logist.task;

import logist.topology.Topology.City;

public class Task {
    public final int id;
    public final City pickupCity;
    public final City deliveryCity;
    public final int weight;
    public final long reward;

    public Task(int id, City pickupCity, City deliveryCity, int weight, long reward) {
        this.id = id;
        this.pickupCity = pickupCity;
        this.deliveryCity = deliveryCity;
        this.weight = weight;
        this.reward = reward;
    }

    @Override
    public String toString() {
        return "Task " + id + " (" + pickupCity + " -> " + deliveryCity + ", weight " + weight
            + ", reward " + reward + ")";
    }
}
