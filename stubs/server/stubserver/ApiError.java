/*
 * Part of the stand-in for the recording service's REST API (a test and development replacement,
 * not the real service): a failed request, answered with the error body the app parses.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * A request that can't be served. It becomes a non-2xx answer whose body is
 * {"errors":[..], "required_history_days":int, "upgrade_subscription":bool}.
 */
final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    final int status;
    final List<String> messages;
    int requiredHistoryDays;
    boolean upgradeSubscription;

    ApiError(int status, String... messages) {
        super(status + " " + String.join(", ", messages));
        this.status = status;
        this.messages = Arrays.asList(messages);
    }

    ApiError(int status, List<String> messages) {
        super(status + " " + String.join(", ", messages));
        this.status = status;
        this.messages = messages;
    }

    /** Marks the error as one an upgrade of the subscription would lift. */
    ApiError upgrade(int requiredHistoryDays) {
        this.requiredHistoryDays = requiredHistoryDays;
        this.upgradeSubscription = true;
        return this;
    }

    static ApiError notFound(String message) {
        return new ApiError(404, message);
    }

    static ApiError invalid(String message) {
        return new ApiError(422, message);
    }

    static ApiError unauthorized() {
        return new ApiError(401, "Bitte melde dich an.");
    }

    JsonObject body() {
        JsonObject body = new JsonObject();
        JsonArray errors = new JsonArray();
        for (String message : messages) {
            errors.add(message);
        }
        body.add("errors", errors);
        body.addProperty("required_history_days", requiredHistoryDays);
        body.addProperty("upgrade_subscription", upgradeSubscription);
        return body;
    }
}
