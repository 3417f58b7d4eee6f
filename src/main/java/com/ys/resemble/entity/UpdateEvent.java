package com.ys.resemble.entity;

/**
 * The upgrade answer. result is absent when no upgrade is offered.
 */
public class UpdateEvent {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String url;
        private int force_upgrade;

        public String getUrl() {
            return url;
        }

        public int getForce_upgrade() {
            return force_upgrade;
        }
    }
}
