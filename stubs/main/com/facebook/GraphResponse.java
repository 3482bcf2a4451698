// Stand-in for the Facebook SDK's GraphResponse: the answer to a Graph request, whose object the request's callback gets.
package com.facebook;

public final class GraphResponse {
    GraphResponse() {
    }
}
