package com.velnetia.opencard.example;

import java.util.Enumeration;

import com.velnetia.opencard.service.op.CardObjectStatus;
import com.velnetia.opencard.service.op.Result;
import com.velnetia.opencard.service.op.vop.VOPAuthenticationInput;
import com.velnetia.opencard.service.op.vop.vop211.CardServiceVOP211;
import com.velnetia.opencard.terminal.GSECardTerminal;

import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Example OCF application: reaches a Java Card simulator at the address given as argument
 * (for example localhost:8050), opens the secure channel with keys.properties and prints what
 * scanCard finds. Runs in the folder holding opencard.properties and keys.properties.
 */
public class ScanCard {

  public static void main(String[] args) {
    int status = 1;
    try {
      SmartCard.start();
      // No terminal factory exists for socket terminals: the terminal is added by hand.
      CardTerminalRegistry.getRegistry().add(new GSECardTerminal("simulator", "GSE", args[0]));
      SmartCard card = SmartCard.waitForCard(new CardRequest(10));
      if (card == null) {
        System.out.println("no card at " + args[0]);
      } else {
        CardServiceVOP211 service =
            (CardServiceVOP211) card.getCardService(CardServiceVOP211.class, true);
        Result result = service.selectCardManager();
        if (result.isOK()) {
          VOPAuthenticationInput input = new VOPAuthenticationInput();
          input.setKeyfile("keys.properties");
          input.setDefaultKeySetVersion(true);
          input.setKeyIndex(1);
          input.setMacing(true);
          result = service.openSecureChanel(input);
        }
        if (!result.isOK()) {
          System.out.println("failed: " + result.getResultMessage());
        } else {
          for (Enumeration e = service.scanCard(); e.hasMoreElements();) {
            CardObjectStatus object = (CardObjectStatus) e.nextElement();
            System.out.println(object.getCardObjectTypeAsString() + " "
                + object.getAIDAsString() + " " + object.getLifeCycleStatusAsString());
          }
          service.closeSecureChanel();
          status = 0;
        }
      }
    } catch (Exception e) {
      System.out.println("failed: " + e);
    } finally {
      SmartCard.shutdown();
    }
    if (status != 0) {
      System.exit(status);
    }
  }
}
