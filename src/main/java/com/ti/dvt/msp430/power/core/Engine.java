/*
 * Holds a lifecycle state, starting at Off, and a StatModel reference set from outside;
 * onStateChange only records a new state.
 */
package com.ti.dvt.msp430.power.core;

public class Engine {

	public enum State {
		Off,
		Standby,
		Stopped,
		Running,
		Paused,
	};

	StatModel statModel;
	State state = State.Off;

	public Engine() {
	}

	public StatModel getStatModel() {
		return statModel;
	}

	public void setStatModel(StatModel statModel) {
		this.statModel = statModel;
	}

	public State getState() {
		return state;
	}
	
	/** 
	 * State change handler
	 * 
	 * @param newState
	 */
	public void onStateChange(State newState) {
		// A repeat of the current state returns early, so the assignment runs only on a real
		// change.
		if (state == newState) {
			return;
		}
		state = newState;
	}
	
	/**
	 * Placeholder method to create demo content
	 */
	public void createDemo() {
	}

}
