package com.github.pelnovio.http.client.example;

import com.github.pelnovio.http.client.domain.HttpRequest;
import com.github.pelnovio.http.client.domain.HttpResponse;
import com.github.pelnovio.http.client.facade.HttpClient;

import java.util.concurrent.CompletableFuture;

/**
 * Example: GETs the URL given as the argument and prints the status code and the body.
 *
 */
public class GetExample {

    public static void main(String[] args) {
        HttpClient client = HttpClient.newBuilder().build();
        CompletableFuture<HttpResponse> pendingResponse = new CompletableFuture<>();
        client.get(new HttpRequest(args[0]), pendingResponse::complete);
        HttpResponse response = pendingResponse.join();
        System.out.println(response.getStatusCode());
        System.out.println(response.getBody());
    }
}
