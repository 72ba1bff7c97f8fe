/*
 * Runs a peer, a UDP endpoint, a community and a set of strategies all on one scheduled executor
 * thread, so that only one of these tasks runs at a time. The constructor links the community, its
 * network and the UDT endpoint together and gathers the strategies. start() hooks the endpoint to
 * the community and schedules introductions, strategy rounds and discovery broadcasts. stop()
 * shuts the executor down and closes the endpoint.
 */
package sk.dorvedor.slideshow.communication;

import com.goterl.lazysodium.LazySodium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.strategy.IntroductionStrategy;
import sk.dorvedor.slideshow.communication.strategy.PingStrategy;
import sk.dorvedor.slideshow.communication.strategy.Strategy;

/**
 * Runs the community and its strategies on a single executor thread.
 */
public class IPv8 implements Runnable {

    /**
     * Not assigned in this class; key loading and key generation in Ipv8CommunicationServer read
     * it.
     */
    public static LazySodium LAZY_SODIUM_INSTANCE;

    private static final Logger LOG = LoggerFactory.getLogger(IPv8.class);

    /**
     * A single thread runs strategy rounds, broadcasts and any work the endpoint submits one after
     * another, in order.
     */
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(IPv8::newThread);
    private final List<Strategy<?>> strategies = new ArrayList<>();
    private final UdpEndpoint udpEndpoint;
    private final Community community;

    public IPv8(Peer myPeer, UdpEndpoint udpEndpoint, Community community, Strategy<?>... strategies) {
        this.udpEndpoint = udpEndpoint;
        this.community = community;
        community.setExecutor(executor);
        community.getNetwork().setMyPeer(myPeer);
        // The UDT endpoint uses the community's network, so both see the same peer set.
        udpEndpoint.getUdtEndpoint().setNetwork(community.getNetwork());
        this.strategies.addAll(Arrays.asList(strategies));

        // These are appended after the caller's strategies, so each round runs them last.
        if (community instanceof DiscoveryCommunity) {
            final DiscoveryCommunity discoveryCommunity = (DiscoveryCommunity) community;
            this.strategies.add(new PingStrategy(discoveryCommunity));
            this.strategies.add(new IntroductionStrategy(discoveryCommunity));
        }
    }

    private static Thread newThread(Runnable r) {
        return new Thread(r, "IPv8 Executor thread");
    }

    public static Thread createScheduledExecutorThread(Runnable r) {
        return newThread(r);
    }

    @Override
    public void run() {
        // Each strategy's exception is caught and logged, so later strategies still run. The
        // fixed-delay schedule is also not cancelled, which it would be if a run threw.
        for (Strategy<?> strategy : strategies) {
            try {
                strategy.takeStep();

            } catch (Exception ex) {
                LOG.warn("Error while running strategy {}", strategy.getClass().getSimpleName(), ex);
            }
        }
    }

    public void start() {
        // The endpoint and packet listener are set before udpEndpoint.start(), so packets that
        // arrive right away already have a handler.
        community.setEndpoint(udpEndpoint);
        udpEndpoint.setPacketListener(community::onPacket);
        udpEndpoint.setExecutor(executor);
        udpEndpoint.start();

        executor.execute(community::sendIntroductionRequests);
        // The delay counts from the end of a round: a round that takes 1 s starts the next one 12
        // s after its own start.
        executor.scheduleWithFixedDelay(this, 2, 11, TimeUnit.SECONDS);

        executor.scheduleWithFixedDelay(
                community::sendDiscoveryBroadcasts,
                25,
                61,
                TimeUnit.SECONDS);
    }

    public void stop() {
        // Running tasks are interrupted and queued ones are dropped before the endpoint closes.
        executor.shutdownNow();
        udpEndpoint.close();
    }
}
