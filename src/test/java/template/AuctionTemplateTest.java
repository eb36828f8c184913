/*
 * Runs two AuctionTemplate agents through short auctions on the map from SolverTest and checks
 * their bids and final plans. Before each test, both agents are set up alike. Every ordered pair
 * of distinct cities has probability 0.05 and weight 5, so the twenty pairs add up to 1. Each
 * agent has two vehicles of capacity 30 at 5 per km: agent 0 at A and C, and agent 1 at B and D. A
 * test calls askPrice, then auctionResult, then plan, in that order.
 */
package template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static template.SolverTest.city;
import static template.SolverTest.task;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import logist.agent.Agent;
import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.task.TaskDistribution;
import logist.task.TaskSet;

// Each bid takes about the settings' bid time, so the auctions are kept to a few tasks.
public class AuctionTemplateTest {

    /**
     * JUnit builds a new test instance for each test method, so each test starts from freshly
     * set-up agents.
     */
    private final AuctionTemplate[] behaviors = {new AuctionTemplate(), new AuctionTemplate()};
    private final Agent[] agents = new Agent[2];

    @Before
    public void setUpBothAgents() {
        double[][] probability = new double[5][5];
        int[][] weight = new int[5][5];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                probability[i][j] = i == j ? 0 : 0.05;
                weight[i][j] = 5;
            }
        }
        for (int id = 0; id < 2; id++) {
            agents[id] = new Agent(id, Arrays.asList(new Vehicle(0, 30, 5, city(id)),
                new Vehicle(1, 30, 5, city(id + 2))));
            behaviors[id].setup(SolverTest.MAP, new TaskDistribution(probability, weight), agents[id]);
        }
    }

    @Test
    public void eachAgentPlansExactlyTheTasksItWon() {
        List<Task> tasks = Arrays.asList(task(0, 0, 4, 5), task(1, 4, 1, 5), task(2, 2, 3, 5));
        TaskSet[] won = {new TaskSet(), new TaskSet()};
        for (Task task: tasks) {
            Long[] bids = {behaviors[0].askPrice(task), behaviors[1].askPrice(task)};
            // The comparison unboxes both bids, so this loop works only for tasks that both agents
            // bid on; a tie goes to agent 0.
            int winner = bids[0] <= bids[1] ? 0 : 1;
            Task paid = new Task(task.id, task.pickupCity, task.deliveryCity, task.weight, bids[winner]);
            for (AuctionTemplate behavior: behaviors) {
                behavior.auctionResult(paid, winner, bids);
            }
            won[winner].add(paid);
        }

        for (int id = 0; id < 2; id++) {
            List<Plan> plans = behaviors[id].plan(agents[id].vehicles(), won[id]);
            assertEquals(2, plans.size());
            for (Task task: tasks) {
                int carriers = 0;
                for (Plan plan: plans) {
                    String steps = plan.toString();
                    // The closing parenthesis keeps Pickup(1) from matching Pickup(10).
                    int pickup = steps.indexOf("Pickup(" + task.id + ")");
                    int delivery = steps.indexOf("Delivery(" + task.id + ")");
                    if (pickup >= 0 || delivery >= 0) {
                        carriers++;
                        // A missing pickup gives -1, and a delivery ahead of its pickup gives a
                        // smaller index; either one fails here.
                        assertTrue(steps, 0 <= pickup && pickup < delivery);
                    }
                }
                boolean wonByThisAgent = won[id].stream().anyMatch(t -> t.id == task.id);
                assertEquals(wonByThisAgent ? 1 : 0, carriers);
            }
        }
    }

    @Test
    public void askPriceGivesNoBidForATaskNoVehicleCanCarry() {
        Task first = task(0, 0, 4, 5);
        Long bid = behaviors[0].askPrice(first);
        assertTrue(bid >= 0);
        behaviors[0].auctionResult(new Task(0, first.pickupCity, first.deliveryCity, 5, bid), 0,
            new Long[] {bid, null});

        // Weight 31 is above the capacity of 30 of every vehicle.
        Task heavy = task(1, 1, 3, 31);
        assertNull(behaviors[0].askPrice(heavy));
        // the opponent wins the task that agent 0 placed no bid on
        behaviors[0].auctionResult(heavy, 1, new Long[] {null, 40L});
    }

    @Test
    public void planGivesAnEmptyPlanPerVehicleWhenNothingWasWon() {
        // Plan defines no equals, so this holds only when plan returns the Plan.EMPTY object
        // itself for each vehicle.
        assertEquals(Arrays.asList(Plan.EMPTY, Plan.EMPTY),
            behaviors[1].plan(agents[1].vehicles(), new TaskSet()));
    }
}
