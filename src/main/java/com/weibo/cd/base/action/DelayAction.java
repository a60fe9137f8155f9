package com.weibo.cd.base.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an action once all of its factors are satisfied. The factors are checked in the order they
 * were added; one that does not hold yet gets doAction, and the chain waits for its callback.
 * Usage: {@code DelayAction.getInstance().reset().addFactor(f).setAction(a).start()}.
 */
public class DelayAction {

    private static DelayAction instance;

    private final List<Factor> factors = new ArrayList<>();
    private Action action;
    /**
     * Counts the resets; a chain started before the last one stops where it waits.
     */
    private int generation;

    /**
     * The shared instance; callers reset it before they build their chain on it.
     */
    public static DelayAction getInstance() {
        if (instance == null) {
            instance = new DelayAction();
        }
        return instance;
    }

    /**
     * A new instance, for a caller that keeps a chain of its own.
     */
    public static DelayAction create() {
        return new DelayAction();
    }

    /**
     * Drops the factors and the action, and cancels a chain that still waits for a factor.
     */
    public DelayAction reset() {
        factors.clear();
        action = null;
        generation++;
        return this;
    }

    public DelayAction addFactor(Factor factor) {
        factors.add(factor);
        return this;
    }

    public DelayAction setAction(Action action) {
        this.action = action;
        return this;
    }

    /**
     * Checks the factors from the first one and runs the action when none is left unsatisfied.
     */
    public void start() {
        new Chain(new ArrayList<>(factors), action, generation).proceed(0);
    }

    private class Chain {

        private final List<Factor> factors;
        private final Action action;
        private final int started;

        Chain(List<Factor> factors, Action action, int started) {
            this.factors = factors;
            this.action = action;
            this.started = started;
        }

        void proceed(int from) {
            if (started != generation) {
                return;
            }
            for (int i = from; i < factors.size(); i++) {
                Factor factor = factors.get(i);
                if (!factor.isValid()) {
                    final int next = i + 1;
                    factor.doAction(new ChainCallback() {
                        @Override
                        public void onContinue() {
                            proceed(next);
                        }

                        @Override
                        public void onInterrupt() {
                        }
                    });
                    return;
                }
            }
            if (action != null) {
                action.execute();
            }
        }
    }
}
