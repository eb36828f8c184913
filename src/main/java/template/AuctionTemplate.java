package template;

import static template.Solver.getCustomVehicles;
import static template.Solver.initialSolution;
import static template.Solver.solve;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logist.LogistSettings;
import logist.agent.Agent;
import logist.behavior.AuctionBehavior;
import logist.config.Parsers;
import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.task.TaskDistribution;
import logist.task.TaskSet;
import logist.topology.Topology;
import logist.topology.Topology.City;
import template.Solver.Action;
import template.Solver.ClonableHashMap;
import template.Solver.CustomVehicle;
import template.Solver.Solution;

public class AuctionTemplate implements AuctionBehavior {

    private Topology topology;
    private TaskDistribution distribution;
    private Agent agent;
    private List<CustomVehicle> customVehicles;

    /**
     * Comparator to sort the list of opponent solutions
     */
    public class SolutionComparator implements Comparator<Solution> {
        /**
         * Compare the cost of two solutions
         * @param s1 first solution
         * @param s2 second solution
         * @return the difference of the two costs, truncated to an int
         */
        @Override
        public int compare(Solution s1, Solution s2) {
            // Truncating the double difference to int turns any gap smaller than 1 into 0, so
            // solutions whose costs differ by less than one unit compare as equal.
            return (int) (s1.getCost() - s2.getCost());
        }
    }

    private List<Task> wonTasks = new ArrayList<>();
    // List of tasks won by the opponent
    private List<Task> opponentWonTasks = new ArrayList<>();
    // Up to this number of opponent tasks, the opponent's marginal cost is averaged over several
    // sampled solutions; above it, a single representative solution is used
    private int tasksThreshold = 8;
    private double profit = 0.0;
    private double previousMarginalCost;
    private double largestPossibleMarginalCost = 0.;
    private double bidCorrectionFactor = 1;

    // Beliefs about opponent
    private double opponentProfit = 0.0;
    private double previousOpponentMarginalCost;
    private double previousBidCorrectionFactor; // used to check if agent changed its behaviour permanently
    //local optimum
    private Solution bestSolution; // the best solution for the tasks returned by its plan method
    private Solution pendingBestSolution; // the new solution generated but not confirmed yet
    // Beliefs about opponent
    private Solution bestOpponentSolution;
    private List<Solution> sampleOpponentSolutions = new ArrayList<>();
    // pending modifications (confirmed once the auction result is known)
    private List<Solution> pendingSampleOpponentSolutions;
    // number of instances of the candidate solutions for the opponent to analyse
    private int numberOpponentSolutions = 10;

    private double[] importanceFactors; // importance factor for each city

    // time parameters
    private long timeout_setup;
    private long timeout_bid;
    private long timeout_plan;

    @Override
    public void setup(Topology topology, TaskDistribution distribution,
            Agent agent) {
        this.topology = topology;
        this.distribution = distribution;
        this.agent = agent;

        long start = System.currentTimeMillis();

        LogistSettings ls = null;

        // the setup method cannot last more than timeout_setup milliseconds
        try {
            ls = Parsers.parseSettings(
                "config" + File.separator + "settings_auction.xml");
        } catch (Exception exc) {
            System.out.println(
                "There was a problem loading the configuration file.");
        }

        timeout_plan = ls.get(LogistSettings.TimeoutKey.PLAN);
        timeout_bid = ls.get(LogistSettings.TimeoutKey.BID);
        timeout_setup = ls.get(LogistSettings.TimeoutKey.SETUP);

        // initialize the set of instances of opponent solutions to be used for sampling
        customVehicles = getCustomVehicles(agent.vehicles());
        List<City> cities = topology.cities();
        // Each combination picks a distinct home city for every vehicle, so the number of
        // combinations is C(#cities, #vehicles), and this can grow very large.
        List<int[]> combinations = choose(cities.size(),
            customVehicles.size());
        // Every combination of integers from 0 to #cities - 1 represents a possible starting point
        // for our vehicles. We first build possible assignments
        for (int[] combination: combinations) {
            ArrayList<CustomVehicle> artificialVehicles = new ArrayList<CustomVehicle>();
            for (int vId = 0; vId < customVehicles.size(); vId++) {
                CustomVehicle v = customVehicles.get(vId);
                City homeCity = cities.get(combination[vId]);
                CustomVehicle fakeV = new CustomVehicle(v.id(), false,
                    v.capacity(), v.costPerKm(), homeCity);
                artificialVehicles.add(fakeV);
            }
            // we then use the assignment to build the initial solutions
            ClonableHashMap actions = new ClonableHashMap();
            for (CustomVehicle v: artificialVehicles) {
                actions.put(v, new ArrayList<Action>());
            }
            Solution initialOpponentSolution = new Solution(actions);
            sampleOpponentSolutions.add(initialOpponentSolution);
        }

        Collections.shuffle(sampleOpponentSolutions);
        // subList throws if there are fewer than numberOpponentSolutions combinations. Otherwise
        // it keeps 10 random home-city assignments to use as opponent hypotheses.
        sampleOpponentSolutions = sampleOpponentSolutions.subList(0,
            numberOpponentSolutions);
        // initialize the importance factors
        importanceFactors = new double[topology.cities().size()];
        for (City c1: topology.cities()) {
            for (City c2: topology.cities()) {
                if (c1.id != c2.id) {
                    // A city's weight grows with how likely tasks are to start from it or end at
                    // it, and shrinks with distance and task weight. Only ordered pairs of
                    // different cities are counted, so distanceTo is never 0 here.
                    double importanceFactor = distribution.probability(c1, c2)
                        / (c1.distanceTo(c2) * distribution.weight(c1, c2));
                    importanceFactors[c1.id] += importanceFactor;
                    importanceFactor = distribution.probability(c2, c1)
                        / (c1.distanceTo(c2) * distribution.weight(c2, c1));
                    importanceFactors[c2.id] += importanceFactor;
                    double distanceTwice = 2 * c1.distanceTo(c2)
                        * agent.vehicles().get(0).costPerKm();
                    // Twice the longest distance, priced at the first vehicle's cost per km, is
                    // used as an upper bound on any marginal cost. Opponent bids above it are
                    // treated as outliers.
                    largestPossibleMarginalCost = distanceTwice > largestPossibleMarginalCost
                        ? distanceTwice
                        : largestPossibleMarginalCost;
                }
            }
        }

        double importanceFactorsSum = 0;
        for (City c: topology.cities()) {
            importanceFactorsSum += importanceFactors[c.id];
        }

        for (City c: topology.cities()) {
            // After this normalisation the factors add up to 1.
            importanceFactors[c.id] = importanceFactors[c.id]
                / importanceFactorsSum;
        }
        System.out.println("Largest possible Marginal Cost: "
            + largestPossibleMarginalCost);

        long end = System.currentTimeMillis();
        long duration = end - start;
        System.out.println("The setup was completed in " + duration
            + " milliseconds.");
    }

    @Override
    public void auctionResult(Task previous, int winner, Long[] bids) {
        // This assumes exactly two agents with ids 0 and 1.
        int opponentId = 1 - agent.id();
        // A bidder that placed no bid, this agent included, has a null entry.
        Long opponentBid = bids[opponentId];
        boolean validBid = opponentBid != null && ((bids[opponentId] > -100)
            && (bids[opponentId] < largestPossibleMarginalCost));
        double bidDifference = opponentBid != null && bids[agent.id()] != null
            ? bids[opponentId] - bids[agent.id()] : Double.NaN;

        // if we won the task, accept new best solution and update profits
        if (winner == agent.id()) {
            System.out.println("Agent " + agent.id() + ": "
                + previous.toString());
            wonTasks.add(previous);
            // pendingBestSolution was computed by the askPrice call for this same task, so
            // committing it is valid only when auctionResult follows that askPrice.
            bestSolution = pendingBestSolution;
            profit += previous.reward - previousMarginalCost;
        } else { // else accept pending best solutions and update opponent profits
            opponentProfit += previous.reward - previousOpponentMarginalCost;
            // The sampled solutions already include the task just auctioned. They are committed
            // only when the opponent won it, so our losing estimates never leak into the opponent
            // model.
            sampleOpponentSolutions = pendingSampleOpponentSolutions;
            opponentWonTasks.add(previous);
            // Above the threshold, the solution with the median cost among the samples becomes the
            // single model of the opponent used from then on.
            if (opponentWonTasks.size() > tasksThreshold) {
                Collections.sort(sampleOpponentSolutions,
                    new SolutionComparator());
                bestOpponentSolution = sampleOpponentSolutions
                    .get(sampleOpponentSolutions.size() / 2);
            }
        }
        // with no opponent bid, there is nothing to correct
        if (opponentBid == null) {
            return;
        }
        // update parameters to be used for opponent's bid correction
        previousBidCorrectionFactor = bidCorrectionFactor;
        bidCorrectionFactor = opponentBid / previousOpponentMarginalCost;
        // threshold bidCorrectionFactor to avoid too high values
        bidCorrectionFactor = Math.min(bidCorrectionFactor, 2);
        // if the bidCorrectionFactor has changed from above to below 1 (or
        // viceversa), the opponent has changed its behaviour and we trust him
        if ((bidCorrectionFactor - 1) * (previousBidCorrectionFactor
            - 1) < 0) {
            bidCorrectionFactor = 1;
        }
        // the correction factor cannot be negative
        bidCorrectionFactor = Math.max(0, bidCorrectionFactor);
    }

    /**
     * List of combinations, each combination is a list of k distinct integers taken from 0 to n - 1
     */
    public List<int[]> choose(int n, int k) {
        List<int[]> combinations = new ArrayList<>();
        int[] combination = new int[k];

        // initialize with lowest lexicographic combination
        for (int i = 0; i < k; i++) {
            combination[i] = i;
        }

        // The loop ends once the last slot passes n - 1, which happens only after the combination
        // n-k..n-1 has been added. With k = 0, combination[k - 1] throws; with k > n, no
        // combination is produced.
        while (combination[k - 1] < n) {
            combinations.add(combination.clone());

            // generate next combination in lexicographic order
            int t = k - 1;
            // Slot t is at its maximum when it equals n - k + t. For n = 5, k = 2, slot 1 tops out
            // at 4 and slot 0 at 3. When t reaches 0 the loop stops, so slot 0 keeps increasing
            // past its maximum, and that is what makes the outer loop end.
            while (t != 0 && combination[t] == n - k + t) {
                t--;
            }
            combination[t]++;
            // Every slot after the one just increased is reset to the smallest increasing run. For
            // n = 5, k = 3, the combination {0,3,4} becomes {1,2,3}.
            for (int i = t + 1; i < k; i++) {
                combination[i] = combination[i - 1] + 1;
            }
        }
        return combinations;
    }

    @Override
    public Long askPrice(Task task) {
        long start = System.currentTimeMillis();

        // We include the new task and check whether the resulting problem is feasible
        List<Task> tasks = new ArrayList<>(wonTasks);
        tasks.add(task);
        Solution initialSolution = initialSolution(bestSolution,
            customVehicles, task);

        if (initialSolution == null) {
            // Returning null means no bid is placed, because the task cannot be fitted into our
            // current solution. The opponent model is then kept as it is, whoever wins the task.
            pendingSampleOpponentSolutions = sampleOpponentSolutions;
            return null;
        }

        // update the bid and opponent's bid on the tasks where the agent or the opponent will win
        long duration = System.currentTimeMillis() - start;
        // Only half of the remaining bid time goes to our own solver, which leaves the rest for
        // estimating the opponent.
        long timeout_solve = (timeout_bid - duration) / 2;

        // improve the initial solution
        pendingBestSolution = solve(initialSolution, customVehicles, tasks,
            timeout_solve);
        // Get the marginal cost of introducing the new task into our previous solution
        double marginalCost;
        if (bestSolution == null) {
            // With no task won yet, the whole cost of the new solution counts as the marginal
            // cost.
            marginalCost = pendingBestSolution.getCost();
        } else {
            marginalCost = pendingBestSolution.getCost()
                - bestSolution.getCost();
        }
        double bid;
        // threshold the marginal cost value to be non-negative
        if (marginalCost < 0) {
            bid = 0;
        } else {
            bid = marginalCost;
        }
        previousMarginalCost = marginalCost;

        // 200 ms is kept back as a margin so the bid returns before timeout_bid.
        duration = System.currentTimeMillis() - start + 200;

        // estimate the opponent's marginal cost
        double opponentMarginalCost = 0;
        if (opponentWonTasks.size() <= tasksThreshold) {
            // opponent has still too few tasks, use average over initial solutions
            long timeLeft = timeout_bid - duration;
            // The remaining time is split evenly across the sampled opponent solutions. Time
            // overrun by one iteration is taken from that iteration's own budget only.
            long timePerIteration = timeLeft / numberOpponentSolutions;
            pendingSampleOpponentSolutions = new ArrayList<>();

            for (Solution opponentSolution: sampleOpponentSolutions) {
                long startIteration = System.currentTimeMillis();
                List<CustomVehicle> artificialVehicles = new ArrayList<CustomVehicle>(
                    opponentSolution.getActions().keySet());
                Solution initialOpponentSolution = initialSolution(
                    opponentSolution, artificialVehicles, task);
                timeout_solve = timePerIteration
                    - (System.currentTimeMillis() - startIteration);
                Solution pendingBestOpponentSolution = solve(
                    initialOpponentSolution, artificialVehicles,
                    opponentWonTasks, timeout_solve);
                pendingSampleOpponentSolutions.add(pendingBestOpponentSolution);
                opponentMarginalCost += pendingBestOpponentSolution.getCost()
                    - opponentSolution.getCost();
            }
            // The marginal cost is averaged over the sampled hypotheses. For example, increases of
            // 100, 200 and 300 across three samples give 200.
            opponentMarginalCost /= sampleOpponentSolutions.size();
        } else {
            // use a single instance of opponent solution to estimate the opponent's marginal cost
            List<CustomVehicle> artificialVehicles = new ArrayList<CustomVehicle>(
                bestOpponentSolution.getActions().keySet());
            Solution initialOpponentSolution = initialSolution(
                bestOpponentSolution, artificialVehicles, task);
            timeout_solve = timeout_bid - duration;
            Solution pendingBestOpponentSolution = solve(
                initialOpponentSolution, artificialVehicles, opponentWonTasks,
                timeout_solve);
            opponentMarginalCost = pendingBestOpponentSolution.getCost()
                - bestOpponentSolution.getCost();
            // kept as the only pending sample, so that auctionResult makes it the opponent model
            pendingSampleOpponentSolutions = new ArrayList<>();
            pendingSampleOpponentSolutions.add(pendingBestOpponentSolution);
        }
        previousOpponentMarginalCost = opponentMarginalCost;

        // formulate our bid
        bid = Math.max(bid, opponentMarginalCost - 1);
        // Task ids start at 0, so this condition matches only the first task auctioned.
        if (task.id < 1) {
            // Agent is desperate (only first task), it accepts the new task for half the marginal cost
            bid *= 0.5;
        } else {
            // correct opponent's bid based on previous lying behaviour
            double opponentBid = opponentMarginalCost;
            opponentBid *= bidCorrectionFactor;
            // threshold to avoid too high or negative bids
            opponentBid = Math.min(opponentBid, largestPossibleMarginalCost);
            opponentBid = Math.max(0, opponentBid - 1);

            if (wonTasks.size() < 3) {
                // Too few tasks won, aim for a low profit but with risk-averse behaviour
                double lowestAllowedRatio = Math.min(0.9,
                    0.3 * (wonTasks.size() + 1));

                // When our profit is not behind the opponent's, the default bid from above is
                // kept.
                if (profit < opponentProfit) {
                    bid = Math.max(marginalCost * lowestAllowedRatio,
                        opponentBid * 0.85);
                }
            } else {
                if (profit > opponentProfit) {
                    // profit is higher than opponent's one
                    // we want to get the reward of the next task
                    bid = Math.max(marginalCost - (profit - opponentProfit) / 5,
                        Math.min(opponentBid * 0.85, opponentMarginalCost));
                } else {
                    // profit is lower than opponent's one
                    // reduce marginal cost and opponent's bid to be the winner at the next iteration
                    bid = Math.max(marginalCost * 0.95,
                        Math.min(opponentBid * 0.85,
                            opponentMarginalCost * 0.95));
                }
            }
        }

        System.out.println("--------------Agent " + agent.id() + "--------------");
        System.out.println("My profit is " + profit);
        System.out.println("My marginal cost is " + marginalCost);
        System.out.println("My opponent's profit is " + opponentProfit);
        System.out.println(
            "My opponent's marginal cost is " + opponentMarginalCost);
        System.out.println("My bid " + bid);
        System.out.println("-----------------------------------");

        // The cast drops the fractional part, so a bid of 99.9 becomes 99.
        return (long) bid;
    }

    @Override
    public List<Plan> plan(List<Vehicle> vehicles, TaskSet tasks) {
        long start = System.currentTimeMillis();

        // the plan cannot last more than timeout_plan milliseconds
        List<Task> tasksList = new ArrayList<>(tasks);
        System.out.println("++++++++++++++Agent " + agent.id() + "++++++++++++++");
        System.out.println("My profit is " + profit);
        System.out.println("My opponent's profit is " + opponentProfit);
        System.out.println("+++++++++++++++++++++++++++++++++++");
        System.out.println("Agent " + agent.id() + ": my profit is " + profit);

        if (bestSolution != null) {

            // Given the final solution (already a local optimum), we build the final plan for each vehicle

            // with a small trick, we copy the hashmap because we want to replace the originally function's input with the
            // custom object
            // We first need to replace the task object in each action with the one present in the TaskSet package
            // otherwise, the two solutions wouldn't be associated
            ClonableHashMap actions = new ClonableHashMap();
            for (CustomVehicle v: bestSolution.getActions().keySet()) {
                ArrayList<Action> actionList = new ArrayList<Action>();
                for (Action a: bestSolution.getActions().get(v)) {
                    Task twinTask = null;
                    for (Task t: tasksList) {
                        // Tasks are matched by id, so that each plan refers to the Task objects
                        // from the TaskSet handed to plan. If no id matches, the action gets a
                        // null task.
                        if (a.getTask().id == t.id) {
                            twinTask = t;
                            break;
                        }
                    }
                    Action copyAction = new Action(a.getOperation(), twinTask);
                    actionList.add(copyAction);
                }
                actions.put(v, actionList);
            }
            Solution finalSolution = new Solution(actions);

            long end = System.currentTimeMillis();
            long duration = end - start;
            System.out.println("The plan was generated in " + duration
                + " milliseconds.");

            return finalSolution.getPlans();

        } else {
            // if the agent has not won any task, every vehicle gets an empty plan
            ArrayList<Plan> plans = new ArrayList<Plan>();
            for (Vehicle v: vehicles) {
                // Every vehicle must receive a plan, even when that plan is empty.
                plans.add(Plan.EMPTY);
            }
            return plans;
        }
    }
}
