// Plays the logist platform's part on the stand-in in stubs/: a small map, two agents running
// template.AuctionTemplate, an auction of tasks drawn at random, the final plans and each agent's
// profit. From the project root: java -cp target/classes AuctionExample [tasks] [seed]

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import logist.agent.Agent;
import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.task.TaskDistribution;
import logist.task.TaskSet;
import logist.topology.Topology;
import logist.topology.Topology.City;
import template.AuctionTemplate;

public class AuctionExample {

    /**
     * Reads the round count (default 10) and the seed (default 1); a non-numeric argument throws
     * NumberFormatException.
     */
    public static void main(String[] args) {
        int numberTasks = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        Random random = new Random(args.length > 1 ? Long.parseLong(args[1]) : 1);

        // Each route is {city id, city id, distance}, and Topology turns these into shortest
        // distances, so Basel (0) to Bern (1), with no direct road, is 131 via Biel (91 + 40).
        Topology topology = new Topology(new String[] {"Basel", "Bern", "Biel", "Fribourg",
            "Lausanne", "Luzern", "Neuchatel", "Zurich"}, new int[][] {{0, 7, 87}, {0, 2, 91},
            {0, 5, 97}, {1, 2, 40}, {1, 3, 34}, {1, 5, 110}, {1, 7, 125}, {2, 6, 31}, {3, 4, 70},
            {3, 6, 45}, {4, 6, 73}, {5, 7, 52}});
        List<City> cities = topology.cities();
        int n = cities.size();

        // per ordered pair of distinct cities, a probability and a weight of 1 to 10
        double[][] probability = new double[n][n];
        int[][] weight = new int[n][n];
        // The diagonal keeps probability 0, so sum and the division below cover only the 56
        // ordered pairs of distinct cities, which then add up to 1.
        double sum = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    probability[i][j] = random.nextDouble();
                    weight[i][j] = 1 + random.nextInt(10);
                    sum += probability[i][j];
                }
            }
        }
        for (double[] row: probability) {
            for (int j = 0; j < n; j++) {
                row[j] /= sum;
            }
        }
        TaskDistribution distribution = new TaskDistribution(probability, weight);

        Agent[] agents = new Agent[2];
        AuctionTemplate[] behaviors = new AuctionTemplate[2];
        TaskSet[] wonTasks = {new TaskSet(), new TaskSet()};
        for (int id = 0; id < 2; id++) {
            // Vehicles are (id, capacity, cost per km, home city): agent 0 starts at Basel and
            // Lausanne, and agent 1 at Bern and Luzern.
            agents[id] = new Agent(id, Arrays.asList(new Vehicle(0, 30, 5, cities.get(id)),
                new Vehicle(1, 30, 5, cities.get(id + 4))));
            behaviors[id] = new AuctionTemplate();
            behaviors[id].setup(topology, distribution, agents[id]);
        }

        for (int taskId = 0; taskId < numberTasks; taskId++) {
            // draw the pair of cities; the last pair stands in should rounding leave r over
            double r = random.nextDouble();
            int from = n - 1;
            int to = n - 2;
            draw:
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    // With r = 0.015 and probability[0][1] = 0.02, the 0 at [0][0] leaves r
                    // unchanged and [0][1] takes it below 0, giving Basel to Bern; a diagonal pair
                    // subtracts 0, so it is never chosen.
                    r -= probability[i][j];
                    if (r < 0) {
                        from = i;
                        to = j;
                        break draw;
                    }
                }
            }
            Task task = new Task(taskId, cities.get(from), cities.get(to), weight[from][to], 0);

            Long[] bids = {behaviors[0].askPrice(task), behaviors[1].askPrice(task)};
            // the lowest bid wins, a tie goes to agent 0, null is no bid
            int winner = bids[1] == null || (bids[0] != null && bids[0] <= bids[1]) ? 0 : 1;
            // A task with no bid reaches no auctionResult and goes into no won set.
            if (bids[winner] == null) {
                System.out.println(task + ": no bid");
                continue;
            }
            // the winner is paid its bid
            Task paid = new Task(task.id, task.pickupCity, task.deliveryCity, task.weight,
                bids[winner]);
            for (AuctionTemplate behavior: behaviors) {
                behavior.auctionResult(paid, winner, bids);
            }
            wonTasks[winner].add(paid);
            System.out.println("Round " + taskId + ": " + paid + ": bids " + bids[0] + " and "
                + bids[1] + ", won by agent " + winner);
        }

        for (int id = 0; id < 2; id++) {
            List<Vehicle> vehicles = agents[id].vehicles();
            // The plans are read by index below, so plan must return one plan per vehicle, in the
            // order of the list.
            List<Plan> plans = behaviors[id].plan(vehicles, wonTasks[id]);
            double cost = 0;
            for (int v = 0; v < vehicles.size(); v++) {
                System.out.println("Agent " + id + ", vehicle " + vehicles.get(v).id() + ": "
                    + plans.get(v));
                // Only moves add distance, so pickups and deliveries cost nothing.
                cost += plans.get(v).totalDistance() * vehicles.get(v).costPerKm();
            }
            long income = 0;
            for (Task task: wonTasks[id]) {
                income += task.reward;
            }
            // Income is the sum of the winning bids, so profit goes negative when an agent won
            // tasks for less than its driving costs.
            System.out.println("Agent " + id + ": " + wonTasks[id].size() + " tasks won, income "
                + income + ", cost " + cost + ", profit " + (income - cost));
        }
    }
}
