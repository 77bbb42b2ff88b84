// Stand-in for the OpenCard Framework class opencard.core.service.SmartCard, written from the project's callers.
package opencard.core.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import opencard.core.OpenCardException;
import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.SlotChannel;

/**
 * The framework's entry point and a card in a slot.
 * <p>
 * start() reads opencard.properties from the working directory (system properties override its
 * keys): OpenCard.terminals lists white-space separated entries factoryClass|name|type|address,
 * OpenCard.services the CardServiceFactory class names.
 */
public class SmartCard {

    private static final String TERMINALS = "OpenCard.terminals";
    private static final String SERVICES = "OpenCard.services";

    private static final List<CardTerminalFactory> terminalFactories = new ArrayList<CardTerminalFactory>();
    private static final List<CardServiceFactory> serviceFactories = new ArrayList<CardServiceFactory>();
    private static boolean started;

    private final CardServiceScheduler scheduler;

    SmartCard(SlotChannel slotChannel) {
        this.scheduler = new CardServiceScheduler(slotChannel);
    }

    /**
     * Creates the configured terminal factories and their terminals and the service factories.
     * Does nothing when already started; on a failing entry everything is shut down again and
     * the failure is thrown.
     */
    public static synchronized void start() throws OpenCardException, ClassNotFoundException {
        if (started) {
            return;
        }
        started = true;
        try {
            Properties props = loadProperties();
            for (String entry : split(props.getProperty(TERMINALS))) {
                String[] parts = (entry + "|||").split("\\|", -1);
                CardTerminalFactory factory = (CardTerminalFactory) create(parts[0]);
                factory.open();
                terminalFactories.add(factory);
                factory.createCardTerminals(CardTerminalRegistry.getRegistry(),
                        new String[] { parts[1], parts[2], parts[3] });
            }
            for (String name : split(props.getProperty(SERVICES))) {
                serviceFactories.add((CardServiceFactory) create(name));
            }
        } catch (OpenCardException | ClassNotFoundException | RuntimeException e) {
            shutdown();
            throw e;
        }
    }

    private static Properties loadProperties() throws OpenCardException {
        Properties props = new Properties();
        File file = new File(System.getProperty("user.dir"), "opencard.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new OpenCardException("cannot read " + file + ": " + e.getMessage());
            }
        }
        for (String key : new String[] { TERMINALS, SERVICES }) {
            if (System.getProperty(key) != null) {
                props.setProperty(key, System.getProperty(key));
            }
        }
        return props;
    }

    private static String[] split(String value) {
        return value == null || value.trim().isEmpty() ? new String[0] : value.trim().split("\\s+");
    }

    private static Object create(String className) throws OpenCardException, ClassNotFoundException {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new OpenCardException("cannot create " + className + ": " + e);
        }
    }

    /**
     * Stops polling, closes every terminal and terminal factory, and forgets the terminals, the
     * listeners and the service factories. start() may be called again afterwards.
     */
    public static synchronized void shutdown() {
        CardTerminalRegistry.getRegistry().shutdown();
        EventGenerator.getGenerator().removeAllCTListeners();
        for (CardTerminalFactory factory : terminalFactories) {
            try {
                factory.close();
            } catch (Exception e) {
                // closing goes on with the other factories
            }
        }
        terminalFactories.clear();
        serviceFactories.clear();
        started = false;
    }

    /**
     * A SmartCard for the first slot holding a card, now or at the next insertion within the
     * request's time-out; null when none comes.
     */
    public static SmartCard waitForCard(CardRequest request) {
        final BlockingQueue<CardTerminalEvent> inserted = new LinkedBlockingQueue<CardTerminalEvent>();
        CTListener listener = new CTListener() {
            public void cardInserted(CardTerminalEvent event) {
                inserted.add(event);
            }

            public void cardRemoved(CardTerminalEvent event) {
            }
        };
        EventGenerator.getGenerator().addCTListener(listener);
        try {
            for (CardTerminal terminal : CardTerminalRegistry.getRegistry().getCardTerminals()) {
                for (int i = 0; i < terminal.getSlots(); i++) {
                    if (terminal.getSlot(i).isCardPresent()) {
                        return new SmartCard(new SlotChannel(terminal, i));
                    }
                }
            }
            long deadline = System.currentTimeMillis() + request.getTimeout() * 1000L;
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                CardTerminalEvent event = inserted.poll(left, TimeUnit.MILLISECONDS);
                if (event == null) {
                    return null;
                }
                CardTerminal terminal = event.getCardTerminal();
                if (terminal.getSlot(event.getSlotID()).isCardPresent()) {
                    return new SmartCard(new SlotChannel(terminal, event.getSlotID()));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            EventGenerator.getGenerator().removeCTListener(listener);
        }
    }

    /** The CardID of the card in this SmartCard's slot. */
    public CardID getCardID() throws CardTerminalException {
        SlotChannel channel = scheduler.getSlotChannel();
        return channel.getCardTerminal().getCardID(channel.getSlotNumber());
    }

    /**
     * A new instance of clazz or a subclass, from the first service factory that offers one
     * for this card.
     */
    public CardService getCardService(Class clazz, boolean block)
            throws CardServiceException, CardTerminalException {
        CardID cardID = getCardID();
        List<CardServiceFactory> factories;
        synchronized (SmartCard.class) {
            factories = new ArrayList<CardServiceFactory>(serviceFactories);
        }
        for (CardServiceFactory factory : factories) {
            CardType type = factory.getCardType(cardID, scheduler);
            Enumeration classes = factory.getClasses(type);
            while (classes != null && classes.hasMoreElements()) {
                Class c = (Class) classes.nextElement();
                if (clazz.isAssignableFrom(c)) {
                    CardService service = factory.getCardServiceInstance(c, type, scheduler, this, block);
                    if (service != null) {
                        return service;
                    }
                }
            }
        }
        throw new CardServiceException("no service for " + clazz.getName());
    }
}
