package com.bridero.services;

/** Whether a payment flow is under way; SummaryActivity clears it when the flow ends. */
final class AppState {
    static boolean active = false;
}
