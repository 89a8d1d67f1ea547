package com.seltanex.net;
public class SolartechCommunicator extends MessageBoardCommunicator { }
