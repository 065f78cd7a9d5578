package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

/** The top actor of the app server: it owns the services manager and hands it every message, sender kept. */
public class AkkaAppServerActor extends UntypedActor {
	private ActorRef servicesManager;

	@Override
	public void preStart() throws Exception {
		servicesManager = getContext().actorOf(Props.create(ServicesManagerActor.class));
	}

	@Override
	public void onReceive(Object message) throws Exception {
		servicesManager.forward(message, getContext());
	}
}
