/*
 * Runs the card logic of an attack-and-defend game for two to four seats over a 36-card deck.
 * start shuffles and deals, then each call to update advances a phase machine by one step: deal,
 * refill, lead, defend, add attacks, discard or take, and end states. Computer seats choose moves
 * with tryLead, tryAddAttack and tryDefend, and a remote seat's moves are read from BtLink. All
 * state lives in parallel per-card arrays (suits, ranks, cellStates) plus the six attack/cover
 * pairs in pairSlots, and the screen side is updated through the shared game object in rows.
 * refreshOptions turns that state into which of seat 0's cards may be played, and saveGame and
 * loadGame write and restore the same fields in a fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class AiController
{
  /**
   * True while the defender in variant 1 may still pass the attack on to the next seat. update
   * sets it when a round's lead begins, and it is cleared once a card is covered.
   */
  public boolean allowTransfer;
  /**
   * Seats still to draw from the stock, in draw order, ending at the first -1. buildRefillQueue
   * fills it, and phase 1 of update drops the head once that seat reaches six cards.
   */
  public int[] refillQueue;
  /**
   * Seat that leads the current round, that is, the attacker.
   */
  public int currentPlayer;
  /**
   * Seat being asked to add attacks in phase 4. It steps round the table from the attacker and is
   * -1 right after start.
   */
  public int lastTurn;
  /**
   * Per seat, true once the seat runs out of cards with the stock empty, or is the last seat still
   * holding cards; the finishing order is kept in places.
   */
  public boolean finished[];
  /**
   * Number of seat 0 cards that refreshOptions enabled; zero means seat 0 has no legal move.
   */
  public int moveCount;
  /**
   * Seat that must defend against currentPlayer.
   */
  public int nextPlayer;
  /**
   * Six table pairs stored flat: index 2p holds the attacking card and 2p+1 the card covering it,
   * both as card indices 0..35, with -1 for an empty slot. Example: {7, 20, 3, -1, ...} means card
   * 7 is covered by card 20 and card 3 is still open.
   */
  public int[] pairSlots;
  /**
   * Step of the update machine: 0 dealing, 1 refilling, 2 leading, 3 defending, 4 adding attacks,
   * 5 table defended, 6 defender takes. The end states are 7 (seat 0 finished first), 8 (seat 0
   * finished last), 10 (seat 0 finished in between) and 9 (no seat holds cards).
   */
  public int phase;
  public int playerCount;
  /**
   * Controller of each seat: 0 for seat 0, played through rows' selection state; 1 decided by this
   * class; 2 read from the remote link.
   */
  public int playerKinds[];
  public int ranks[];
  public int variant;
  public SolitaireGame rows;
  /**
   * Set once seat 0 has passed in phase 4, so decideTurn answers for it without asking again;
   * entering phase 4 clears it.
   */
  public boolean skipped;
  /**
   * Up to ten byte values received from the peer during start, shown as seat 1's name.
   */
  public int[] peerName;
  /**
   * Suit of card 35, set by updateTurnOrder; loadGame treats -1 as not yet chosen.
   */
  public int trumpSuit;
  public int[] suits;
  /**
   * Seats in finishing order, filled from the front, with -1 for places not yet taken.
   */
  public int[] places;
  /**
   * True once the defender has given up covering and will take the table; phase 4 then ends in
   * phase 6 instead of returning to the defender.
   */
  public boolean waiting;
  /**
   * Location of each card: values 0 to 3 are the seat whose hand holds it, 4 is the stock and 6 is
   * the discard pile written by releasePairs.
   */
  public int cellStates[];
  /**
   * update does nothing while this is false. setPhase and most card plays clear it, so after each
   * step update stays idle until dirty becomes true again.
   */
  public boolean dirty;
  /**
   * online is true when some seat is remote, and serverAssigned stores BtLink.isServer(). The
   * server side shuffles and sends the deal; the other side receives it, starts dealing at seat 1
   * and, if no hand holds a trump, leads from seat 1.
   */
  public boolean online, serverAssigned;

  /**
   * Arrays are sized for the fixed deck of 36 cards, 12 pair slots and at most 4 seats;
   * refillQueue starts empty, marked by -1 in every entry.
   */
  public AiController(SolitaireGame game)
  {
    this.rows = game;
    this.suits = new int[36];
    this.ranks = new int[36];
    this.cellStates = new int[36];
    this.pairSlots = new int[12];
    this.places = new int[4];
    this.finished = new boolean[4];
    this.playerKinds = new int[4];
    this.refillQueue = new int[4];
    for (int i = 0; i < 4; i++) {
      this.refillQueue[i] = -1;
    }
    this.peerName = new int[10];
  }

  /**
   * Drops the references to the game object and the per-card and per-seat arrays; the other
   * methods read these, so the instance is not usable afterwards.
   */
  public final void release()
  {
    this.rows = null;
    this.suits = null;
    this.ranks = null;
    this.cellStates = null;
    this.playerKinds = null;
    this.refillQueue = null;
    this.places = null;
    this.finished = null;

    this.peerName = null;
  }

  /**
   * Set by setPhase on entering phase 2 and consumed by update, which then saves once.
   */
  public boolean saveRequested = false;

  /**
   * Writes 36 triples of suit, rank and state, then six ints of turn data, the 12 pair slots and
   * the phase: 127 ints in all. loadGame reads them back in exactly this order, so the two methods
   * must change together. Games with a remote seat are not saved, and write errors are ignored.
   */
  private void saveGame()
  {
    for (int i = 0; i < this.playerCount; i++) {
      if (this.playerKinds[i] == 2) {
        return;
      }
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      for (int i = 0; i < 36; i++)
      {
        out.writeInt(this.suits[i]);
        out.writeInt(this.ranks[i]);
        out.writeInt(this.cellStates[i]); }
      out.writeInt(this.trumpSuit);
      out.writeInt(this.variant);
      out.writeInt(this.playerCount);
      out.writeInt(this.lastTurn);
      out.writeInt(this.currentPlayer);
      out.writeInt(this.nextPlayer);
      for (int i = 0; i < 12; i++) {
        out.writeInt(this.pairSlots[i]);
      }
      out.writeInt(this.phase);

      RecordStorage.writeStream("PD.SAVEGAME", bytes);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Restores the fields written by saveGame, then rebuilds what rows shows: seat 0's card list,
   * the stock size and each seat's hand size. Returns false when a remote seat is present, when
   * nothing is stored, or when reading or rebuilding throws; in the last case some fields may
   * already have been overwritten.
   */
  public final boolean loadGame()
  {
    boolean loaded = false;

    // This check uses the playerCount and playerKinds from before the load, because the saved
    // count has not been read yet.
    for (int i = 0; i < this.playerCount; i++)
      if (this.playerKinds[i] == 2) return false;
    if (!RecordStorage.hasRecords("PD.SAVEGAME")) return false;

    DataInputStream in = new DataInputStream(RecordStorage.readStream("PD.SAVEGAME"));
    try
    {
      for (int i = 0; i < 36; i++)
      {
        this.suits[i] = in.readInt();
        this.ranks[i] = in.readInt();
        this.cellStates[i] = in.readInt(); }
      this.trumpSuit = in.readInt();
      this.variant = in.readInt();
      this.playerCount = in.readInt();
      this.lastTurn = in.readInt();
      this.currentPlayer = in.readInt();
      this.nextPlayer = in.readInt();
      for (int i = 0; i < 12; i++) {
        this.pairSlots[i] = in.readInt();
      }

      this.phase = in.readInt();

      // rows.slotCards lists seat 0's cards first, in card-index order, and -1 in the remaining
      // entries.
      int[] handCells = cellsWithState(0);
      this.rows.slotCount = handCells.length;
      for (int j = 0; j < 36; j++)
        this.rows.slotCards[j] = (j < this.rows.slotCount ? handCells[j] : -1);
      this.rows.stackSize = countCells(4);
      for (int j = 0; j < this.playerCount; j++) {
        // A loaded game always has seat 0 local and every other seat computer-controlled, whatever
        // they were when saved.
        this.playerKinds[j] = (j == 0 ? 0 : 1);
        this.rows.handSizes[j] = countCells(0 + j);
      }

      this.waiting = false;

      // A save made before a trump was chosen recomputes the trump and the turn order from the
      // restored hands.
      if (this.trumpSuit == -1) updateTurnOrder();
      // The trump card is shown only while card 35, which sets the trump, is still in the stock.
      this.rows.trumpIndex = (this.cellStates[35] == 4) && (this.trumpSuit != -1) ? 35 : -1;

      updateStatus();
      this.rows.sortSlots();
      refreshOptions();

      this.dirty = false;
      this.rows.lastAction = 0;
      loaded = true;
    } catch (Exception e) {
    }
    System.gc();

    return loaded;
  }

  /**
   * A move message is [type, slot, card]. The slot must fit the 12 pair slots and the card the 36
   * card indices, because both bytes are later used as array indices.
   */
  private boolean isValidMove(byte[] msg)
  {
    return (msg.length > 2) && (msg[1] >= 0) && (msg[1] < 12) && (msg[2] >= 0) && (msg[2] < 36);
  }

  /**
   * Expects the 73-byte deal sent by start: 36 suits (0..3), 36 ranks (0..8) and the variant (0 or
   * 1) at index 72. The caller checks the length first, since index 72 is read here.
   */
  private boolean isValidDeal(byte[] msg)
  {
    if ((msg[72] != 0) && (msg[72] != 1)) return false;
    for (int i = 0; i < 36; i++) {
      if ((msg[i] < 0) || (msg[i] >= 4) || (msg[(i + 36)] < 0) || (msg[(i + 36)] >= 9))
        return false;
    }
    return true;
  }

  /**
   * Entering phase 2 marks the state for saving, because that is the point where a round is about
   * to be led.
   */
  private void setPhase(int paramPhase)
  {
    this.phase = paramPhase;

    if (this.phase == 2) {
      this.saveRequested = true;
    }

    this.dirty = false;
  }

  /**
   * The trump is the suit of card 35. The seat holding the lowest trump leads and the seat after
   * it defends; if no hand holds a trump, seat 0 leads, or seat 1 on the receiving side of a link
   * game. Example with three seats: if seat 2 holds the lowest trump, currentPlayer is 2 and
   * nextPlayer is 0.
   */
  private void updateTurnOrder()
  {
    this.trumpSuit = this.suits[35];

    int i = -1;
    int k;
    for (int j = 0; j < this.playerCount; j++) {
      int[] hand = cellsWithState(0 + j);
      for (k = 0; k < hand.length; k++) {
        // Only trump cards are compared here, so isBetter reduces to choosing the lower rank.
        if ((this.suits[hand[k]] == this.trumpSuit) && ((i == -1) || (isBetter(hand[k], i)))) {
          i = hand[k];
        }
      }
    }

    if (i != -1) {
      this.currentPlayer = this.cellStates[i];
    }
    else {
      this.currentPlayer = 0;
      if ((this.online) && (!this.serverAssigned)) this.currentPlayer = 1;
    }

    this.nextPlayer = (this.currentPlayer + 1);
    if (this.nextPlayer >= this.playerCount)
      this.nextPlayer -= this.playerCount;
  }

  /**
   * Empties every pair slot. With owner -1 the cards keep their states; with a seat index the
   * table cards go to that seat's hand, and with 6 they go to the discard pile. Any other owner,
   * including a seat at or above playerCount, leaves the table untouched.
   */
  private void releasePairs(int owner)
  {
    if (((owner <= -1) || (owner >= 4) || (owner >= this.playerCount)) && (owner != 6) && (owner != -1)) return;

    for (int i = 0; i < 12; i++) {
      if (this.pairSlots[i] == -1) continue;
      if (owner != -1) this.cellStates[this.pairSlots[i]] = owner;
      this.pairSlots[i] = -1;
    }
  }

  /**
   * Number of cards whose state equals state; the hand size of seat s is countCells(s).
   */
  public final int countCells(int state)
  {
    int i = 0;
    for (int j = 0; j < 36; j++) {
      if (state != this.cellStates[j]) continue;
      i++;
    }

    return i;
  }

  /**
   * Card indices with the given state, in ascending order, or null when there are none, so callers
   * must check before reading length.
   */
  private int[] cellsWithState(int state)
  {
    int i;
    if ((i = countCells(state)) == 0) {
      return null;
    }

    int[] cells = new int[i];
    int j = 0;
    for (int k = 0; k < 36; k++) {
      if (state != this.cellStates[k])
        continue;
      cells[j] = k;
      j++;
    }
    return cells;
  }

  /**
   * True when candidate is the better low card to keep: it has the same suit and a lower rank, or
   * it is a plain card while best is a trump. Example with trump suit 2: candidate suit 1 rank 6
   * against best suit 2 rank 0 gives true; every other mix of different suits gives false.
   */
  private boolean isBetter(int candidate, int best)
  {
    if (this.suits[best] == this.suits[candidate]) {
      if (this.ranks[best] > this.ranks[candidate])
        return true;
    } else if (this.suits[candidate] != this.trumpSuit) {
      if (this.suits[best] == this.trumpSuit)
        return true;
    }
    return false;
  }

  /**
   * Counts pairs that have an attacking card but no cover, that is, attacks the defender still has
   * to answer.
   */
  private int countOpenAttacks()
  {
    int i = 0;
    for (int j = 0; j < 6; j++) {
      if ((this.pairSlots[(j * 2)] != -1) && (this.pairSlots[(j * 2 + 1)] == -1))
        i++;
    }
    return i;
  }

  /**
   * Sorts in place into ascending key order, swapping whenever an earlier card has a larger key.
   * Mode 0 groups by suit (rank + 9 × suit) and mode 1 by rank (4 × rank + suit); both add 100 for
   * trumps so they come last. Example with trump suit 3 in mode 1: suit 0 rank 2 has key 8, and
   * suit 3 rank 0 has key 103. A null array is left alone.
   */
  private void sortCells(int[] cells, int mode)
  {
    if (cells == null) return;

    int j = cells.length;

    for (int k = 0; k < j - 1; k++) {
      for (int m = k + 1; m < j; m++) {
        int n;
        int i1;
        int i = 0;
        if (mode == 0)
        {
          n = this.ranks[cells[k]] + this.suits[cells[k]] * 9 + (this.suits[cells[k]] == this.trumpSuit ? 100 : 0);
          i1 = this.ranks[cells[m]] + this.suits[cells[m]] * 9 + (this.suits[cells[m]] == this.trumpSuit ? 100 : 0);

          if (n > i1) i = 1; 
        }
        else
        {
          n = this.ranks[cells[k]] * 4 + this.suits[cells[k]] + (this.suits[cells[k]] == this.trumpSuit ? 100 : 0);
          i1 = this.ranks[cells[m]] * 4 + this.suits[cells[m]] + (this.suits[cells[m]] == this.trumpSuit ? 100 : 0);

          if (n > i1) i = 1;
        }

        if (i == 0) continue;
        n = cells[k];
        cells[k] = cells[m];
        cells[m] = n;
      }
    }
  }

  /**
   * Cost of covering pair with cell: the rank gap for a higher card of the same suit, or rank + 9
   * − attack rank for a trump on a plain card. Integer.MAX_VALUE means cell cannot cover the pair,
   * or the pair has no attack. Example: against a plain rank 3, the same suit at rank 5 costs 2
   * and a rank 0 trump costs 6, so plain covers are preferred.
   */
  private int pairCost(int cell, int pair)
  {
    if (this.pairSlots[(pair * 2)] == -1)
      return Integer.MAX_VALUE;
    if (this.suits[cell] == this.suits[this.pairSlots[(pair * 2)]]) {
      if (this.ranks[cell] > this.ranks[this.pairSlots[(pair * 2)]])
        return this.ranks[cell] - this.ranks[this.pairSlots[(pair * 2)]];
      return Integer.MAX_VALUE;
    }if (this.suits[cell] == this.trumpSuit) {
      return this.ranks[cell] + 9 - this.ranks[this.pairSlots[(pair * 2)]];
    }
    return Integer.MAX_VALUE;
  }

  private int countSeatsWithCards()
  {
    int i = 0;
    for (int j = 0; j < this.playerCount; j++) {
      if (countCells(0 + j) <= 0)
        continue;
      i++;
    }
    return i;
  }

  /**
   * Result phase for a finished seat: 7 if it finished first, 8 if it holds the last of
   * playerCount places, otherwise 10. Returns -1 while the seat is still playing.
   */
  private int endPhaseFor(int player)
  {
    if (this.finished[player]) {
      if (this.places[0] == player)
        return 7;
      if (this.places[(this.playerCount - 1)] == player)
        return 8;
      return 10;
    }

    return -1;
  }

  /**
   * Closes a round after the table was discarded (defended is true) or taken by the defender. It
   * queues the refill and sets phase 1, records seats that ran out of cards once the stock is
   * empty, and may end the game. Otherwise it picks the next attacker and defender from the hand
   * sizes expected after the refill.
   */
  private void endRound(boolean defended)
  {
    buildRefillQueue();
    setPhase(1);

    // With an empty stock, each seat that has no cards and is not yet finished takes the next free
    // place; i ends as the last seat that still holds cards.
    if (countCells(4) < 1) {
      int i = -1;
      for (int j = 0; j < this.playerCount; j++) {
        if ((!this.finished[j]) && (countCells(0 + j) == 0)) {
          this.finished[j] = true;
          for (int k = 0; k < 4; k++) {
            if (this.places[k] != -1)
              continue;
            this.places[k] = (0 + j);
            break;
          }

        }

        if (countCells(0 + j) > 0)
          i = 0 + j;
      }
      // If no seat holds cards, the game ends in phase 9. If one seat does, that seat takes the
      // last place, and seat 0's result phase (7, 8 or 10) replaces phase 1 when seat 0 has
      // finished.
      int j = countSeatsWithCards();
      if (j == 0) setPhase(9);
      if (j == 1) {
        if ((i != -1) && (!this.finished[i])) {
          this.finished[i] = true;
          for (int k = 0; k < 4; k++) {
            if (this.places[k] != -1)
              continue;
            this.places[k] = i;
            break;
          }

        }

        int k = endPhaseFor(0);
        if (k != -1) {
          setPhase(k);
        }

      }

    }

    // Any end state stops here, so the turn order is left as it was.
    if ((this.phase == 7) || (this.phase == 8) || (this.phase == 9) || (this.phase == 10))
      return;
    int i = countCells(4);
    int[] handSizes = new int[this.playerCount];

    for (int k = 0; k < this.playerCount; k++) {
      handSizes[k] = countCells(0 + k);

    }

    // Simulate topping up the hands from the stock
    for (int k = 0; (k < this.playerCount) && (i >= 1) && (this.refillQueue[k] != -1); k++)
    {
      // Hands are refilled up to six in the order of the refill queue (attacker first, defender
      // last), so handSizes predicts who will still hold cards after drawing.
      int j = this.refillQueue[k];
      while (handSizes[j] < 6) {
        handSizes[j] += 1;
        if (--i < 1) break;
      }
    }
    // After a successful defence the defender leads next. Each search steps round the table past
    // seats predicted to hold no cards, at most playerCount − 1 times, and the new defender is the
    // next seat holding cards after the new attacker.
    if (defended) {
      this.currentPlayer = this.nextPlayer;
      for (int k = 0; k < this.playerCount - 1; k++) {
        if (handSizes[this.currentPlayer] > 0) break;
        this.currentPlayer += 1;
        if (this.currentPlayer >= this.playerCount)
          this.currentPlayer -= this.playerCount;
      }

      this.nextPlayer = (this.currentPlayer + 1);
      if (this.nextPlayer >= this.playerCount)
        this.nextPlayer -= this.playerCount;
      for (int k = 0; k < this.playerCount - 1; k++) {
        if (handSizes[this.nextPlayer] > 0) break;
        this.nextPlayer += 1;
        if (this.nextPlayer >= this.playerCount)
          this.nextPlayer -= this.playerCount;
      }

    }
    else {
      // A defender that takes loses its lead, and the seat after it attacks. Example with three
      // seats, attacker 0 and taking defender 1: currentPlayer becomes 2 and nextPlayer becomes 0.
      this.currentPlayer = (this.nextPlayer + 1);
      if (this.currentPlayer >= this.playerCount)
        this.currentPlayer -= this.playerCount;
      for (int k = 0; k < this.playerCount - 1; k++) {
        if (handSizes[this.currentPlayer] > 0) break;
        this.currentPlayer += 1;
        if (this.currentPlayer >= this.playerCount)
          this.currentPlayer -= this.playerCount;
      }

      this.nextPlayer = (this.currentPlayer + 1);
      if (this.nextPlayer >= this.playerCount)
        this.nextPlayer -= this.playerCount;
      for (int k = 0; k < this.playerCount - 1; k++) {
        if (handSizes[this.nextPlayer] > 0) break;
        this.nextPlayer += 1;
        if (this.nextPlayer >= this.playerCount)
          this.nextPlayer -= this.playerCount;
      }

    }
  }

  /**
   * Orders the draw: the attacker first, then the other seats going round from the one after the
   * attacker, and the defender last. A seat is queued only if it holds fewer than six cards.
   * Example with four seats, attacker 1 and defender 2: the order is 1, 3, 0, 2.
   */
  private void buildRefillQueue()
  {
    for (int i = 0; i < this.playerCount; i++)
      this.refillQueue[i] = -1;
    int k;
    int i;
    int j = i = this.currentPlayer + 1;
    if (j >= this.playerCount) j -= this.playerCount;
    k = 0;

    if (countCells(this.currentPlayer) < 6) {
      this.refillQueue[0] = this.currentPlayer;
      k++;
    }

    // The loop visits every seat except the attacker and skips the defender, so the defender can
    // be appended last.
    for (i = 0; i < this.playerCount - 1; i++) {
      if ((j != this.nextPlayer) && (countCells(j) < 6)) {
        this.refillQueue[k] = j;
        k++;
      }

      j++;
      if (j >= this.playerCount) j -= this.playerCount;
    }

    if (countCells(this.nextPlayer) < 6) this.refillQueue[k] = this.nextPlayer; 
  }

  /**
   * Computer lead; i is how many more cards the defender could still face, its hand size minus the
   * open attacks. With cards already on the table, it adds its lowest plain card matching the
   * first attack's rank into the first empty attack slot. With an empty table, it leads into slot
   * 0. Returns true when a card was played.
   */
  private boolean tryLead(int player)
  {
    int i = countCells(this.nextPlayer);
    boolean placed = false;

    for (int j = 0; j < 6; j++) {
      if ((this.pairSlots[(j * 2)] != -1) && (this.pairSlots[(j * 2 + 1)] == -1))
        i--;
    }
    if ((countCells(player) <= 0) || (i <= 0))
      return false;
    int m;
    if (this.pairSlots[0] != -1) { int j = -1;
      int[] hand = cellsWithState(player);
      sortCells(hand, 1);
      for (int k = 0; k < hand.length; k++) {
        if ((this.ranks[this.pairSlots[0]] != this.ranks[hand[k]]) || (this.suits[hand[k]] == this.trumpSuit)) continue;
        j = k;
        break;
      }

      // Finds the first pair whose attack slot is empty; m reaches 12 when all six are used.
      for (m = 0; (m < 12) && (this.pairSlots[m] != -1); m += 2);
      if ((m < 12) && (this.pairSlots[m] == -1)) {
        if ((j > -1) && (i > 0)) { this.rows.dealCard(m, player, hand[j]);
          this.dirty = false;

          placed = true; }
      }
    } else {
      int[] plainCounts = new int[9];
      int[] trumpCounts = new int[9];
      for (m = 0; m < 9; m++) {
        trumpCounts[m] = 0;
        plainCounts[m] = 0;
      }

      int[] hand = cellsWithState(player);
      sortCells(hand, 1);
      for (int r = 0; r < hand.length; r++)
        if (this.suits[hand[r]] == this.trumpSuit) { trumpCounts[this.ranks[hand[r]]] += 1; }
        else {
          plainCounts[this.ranks[hand[r]]] += 1;
        }
      // After the mode 1 sort, hand[0] is the lowest-ranked plain card, or the lowest trump when
      // the hand holds only trumps.
      if (i > 0) { this.rows.dealCard(0, player, hand[0]);
        this.dirty = false;

        placed = true;
      }
    }
    return placed;
  }

  /**
   * Computer adds an attack in phase 4, playing only if the defender holds more cards than the
   * open attacks and a card's rank is already on the table. Such a card scores 1000 if the seat
   * holds no trump of that rank. Otherwise a plain card scores 100 and a trump 0 when the seat
   * holds several of that rank, and a lone trump scores 0. The first card with the highest
   * non-zero score goes into the first empty attack slot; otherwise a computer seat shows the pass
   * message.
   */
  private boolean tryAddAttack(int player)
  {
    int j = -1;
    int k = 0;
    for (int i = 0; i < 6; i++) {
      // j is the first empty attack slot and k the number of open attacks.
      if ((this.pairSlots[(i * 2)] == -1) && (j == -1)) j = i * 2;
      if ((this.pairSlots[(i * 2)] != -1) && (this.pairSlots[(i * 2 + 1)] == -1)) k++;
    }
    if (countCells(this.nextPlayer) <= k) return false;

    int[] tableCounts = new int[9];
    int[] handCounts = new int[9];
    boolean[] hasTrump = new boolean[9];
    for (int i = 0; i < 9; i++) {
      tableCounts[i] = 0;
      handCounts[i] = 0;
      hasTrump[i] = false;
    }
    for (int i = 0; i < 6; i++) {
      if (this.pairSlots[(i * 2)] != -1)
        tableCounts[this.ranks[this.pairSlots[(i * 2)]]] += 1;
      if (this.pairSlots[(i * 2 + 1)] != -1)
        tableCounts[this.ranks[this.pairSlots[(i * 2 + 1)]]] += 1;
    }
    int[] hand = cellsWithState(player);
    for (int m = 0; m < hand.length; m++) {
      if (this.suits[hand[m]] == this.trumpSuit) hasTrump[this.ranks[hand[m]]] = true;
      handCounts[this.ranks[hand[m]]] += 1;
    }
    int n = -1; int i1 = 0;
    for (int i2 = 0; i2 < hand.length; i2++) {
      int i3 = 0;
      if ((tableCounts[this.ranks[hand[i2]]] > 0) && (handCounts[this.ranks[hand[i2]]] > 0)) {
        i3 = 1000;
        if (hasTrump[this.ranks[hand[i2]]]) if (handCounts[this.ranks[hand[i2]]] > 1)
            i3 = this.suits[hand[i2]] == this.trumpSuit ? 0 : 100;
          else
            i3 = 0;
      }
      if (i3 <= i1) continue;
      i1 = i3;
      n = i2;
    }
    if ((n != -1) && (j != -1))
    {
      this.rows.dealCard(j, player, hand[n]);
      this.dirty = false;
    } else if (this.playerKinds[player] != 0) {
      this.rows.setMessage(this.rows.passMessage, player);
    }return ((n != -1) && (j != -1));
  }

  /**
   * Computer defence. In variant 1 it first tries to pass the attack on. Otherwise it checks that
   * every open attack can be covered and, if so, covers only the first open pair in this call; if
   * not, it sets waiting so the seat takes the table. Returns true when it played or passed a
   * card, and false when it is already taking, holds no cards or cannot cover.
   */
  private boolean tryDefend(int player)
  {
    if (this.waiting) return false;
    int i;
    int j;
    int k;
    // A pass is allowed only before the first cover, because tryDefend clears allowTransfer once it
    // covers a card.
    if ((this.variant == 1) && (this.allowTransfer))
    {
      i = -1;
      int[] hand = cellsWithState(player);
      if ((hand != null) && (this.pairSlots[0] != -1)) {
        // Pass the attack on with a non-trump card of the same rank
        for (k = 0; k < hand.length; k++) {
          if ((this.ranks[this.pairSlots[0]] != this.ranks[hand[k]]) || (this.suits[hand[k]] == this.trumpSuit)) continue;
          i = hand[k];
          break;
        }

        k = -1;
        // The transfer target is the first seat after the defender that still holds cards.
        if (i != -1) {
          for (int m = 0; m < this.playerCount; m++) {
            j = this.nextPlayer + 1 + m;
            if (j >= this.playerCount)
              j -= this.playerCount;
            if ((countCells(j) <= 0) || (j == this.nextPlayer))
              continue;
            k = j;
            break;
          }

          if (k != -1) {
            // j counts the cards the target would face: one for the passed card plus every card
            // already on the table, attacks and covers alike; i1 is the first free pair. Example:
            // with one open attack on the table, j is 2, so the target needs at least two cards.
            j = 1;
            int i1 = -1;
            for (int i2 = 0; i2 < 6; i2++) {
              if (this.pairSlots[(i2 * 2)] != -1)
                j++;
              else if (i1 == -1) {
                i1 = i2;
              }
              if (this.pairSlots[(i2 * 2 + 1)] != -1) j++;
            }

            if ((countCells(k) >= j) && (i1 != -1)) {
              this.rows.dealCard(i1 * 2, this.nextPlayer, i);
              this.rows.setMessage(this.rows.transferMessage, this.nextPlayer);
              this.currentPlayer = this.nextPlayer;
              this.nextPlayer = k;
              // After a pass, the old defender attacks and the target defends. pendingAction is
              // set for seat 0 when it becomes defender (2) or attacker (1), and refreshOptions
              // shows its choices.
              if (this.nextPlayer == 0) {
                this.rows.pendingAction = 2;
                refreshOptions();
              }
              if (this.currentPlayer == 0) {
                this.rows.pendingAction = 1;
                refreshOptions();
              }
              this.rows.lastAction = 0;
              this.dirty = false;

              return true;
            }
          }
        }
      }
    }

    // unmatched[r] is 1 when rank r is not on the table. The sort puts cards of ranks already
    // shown first, then orders by rank with trumps last, so those cards are tried first as covers.
    // Example with trump suit 3 and a rank 4 on the table: suit 0 rank 4 has key 16, and suit 0
    // rank 1 has key 1004.
    int[] unmatched = new int[9];
    for (i = 0; i < 9; i++) {
      unmatched[i] = 1;
    }
    i = -1; int i2 = -1;
    for (int j1 = 0; j1 < 6; j1++) {
      if (this.pairSlots[(j1 * 2)] != -1) unmatched[this.ranks[this.pairSlots[(j1 * 2)]]] = 0;
      if (this.pairSlots[(j1 * 2 + 1)] != -1) unmatched[this.ranks[this.pairSlots[(j1 * 2 + 1)]]] = 0;
    }
    boolean covered = true;

    int[] cards = cellsWithState(player);
    if (cards == null) return false;
    for (j = 0; j < cards.length - 1; j++) for (int i3 = j + 1; i3 < cards.length; i3++)
        if (1000 * unmatched[this.ranks[cards[j]]] + this.ranks[cards[j]] * 4 + this.suits[cards[j]] + (
          this.suits[cards[j]] == this.trumpSuit ? 100 : 0) > 1000 * unmatched[this.ranks[cards[i3]]] + this.ranks[cards[i3]] * 4 + this.suits[cards[i3]] + (
          this.suits[cards[i3]] == this.trumpSuit ? 100 : 0)) {
          int swap = cards[j];
          cards[j] = cards[i3];
          cards[i3] = swap;
        }
    // Greedy check over at most two orders: each open pair takes the first unused card that can
    // cover it. If any pair finds none, the pass fails and the second pass retries with the plain
    // rank order. i is the first open pair and i2 the card assigned to it.
    for (int j1 = 0; j1 < 2; j1++) {
      covered = true;
      for (j = 0; j < 6; j++) {
        if ((this.pairSlots[(j * 2)] == -1) || (this.pairSlots[(j * 2 + 1)] != -1))
          continue;
        if (i == -1) i = j;

        boolean found = false;
        for (int i5 = 0; i5 < cards.length; i5++) {
          if ((cards[i5] == -1) || (pairCost(cards[i5], j) == Integer.MAX_VALUE))
            continue;
          if ((i == j) && (i2 == -1)) i2 = cards[i5];
          cards[i5] = -1;
          found = true;
          break;
        }
        if (!found) {
          covered = false;
          break;
        }
      }
      if (covered) break;
      cards = cellsWithState(player);
      sortCells(cards, 1);
      i2 = -1;
    }

    // Only the card for the first open pair is played, so the remaining open attacks are covered
    // on later calls; a played cover also ends the chance to pass the attack on.
    if (covered) {
      if ((i == -1) || (i2 == -1)) {
        covered = false;
      } else {
        this.rows.dealCard(i * 2 + 1, player, i2);
        this.dirty = false;
        this.allowTransfer = false;
      }
    } else {
      this.waiting = true;
      if (this.playerKinds[player] != 0) this.rows.setMessage(this.rows.takeMessage, player);
    }

    return covered;
  }

  /**
   * Phase 3 step when the defender is the remote seat. If it already chose to take, play moves on
   * through resetToIdle; if all attacks are covered, play moves to phase 4. Otherwise it polls one
   * message: type 4 passes the attack to seat 0, type 6 takes the table, type 2 covers a card, and
   * any other or malformed message stops the link.
   */
  private void handleOnlineTurn()
  {
    if (this.waiting) {
      resetToIdle();
      return;
    }
    if (hasOpenSlot()) {
      setPhase(4);
      this.skipped = false;
      this.lastTurn = this.currentPlayer;
      this.rows.lastAction = 0;
      return;
    }

    if ((this.online) && (Main.busy)) {
      try {
        byte[] msg;
        if (((msg = BtLink.receiveMessage()) != null) && (msg.length > 0)) {
          if ((msg[0] == 4) && isValidMove(msg)) {
            // The remote seat becomes the attacker and seat 0 the defender, with seat 0's defence
            // options refreshed.
            this.rows.dealCard(msg[1], this.nextPlayer, msg[2]);
            this.rows.setMessage(this.rows.transferMessage, this.nextPlayer);
            this.currentPlayer = this.nextPlayer;
            this.nextPlayer = 0;
            this.rows.pendingAction = 2;
            refreshOptions();
            this.rows.lastAction = 0;
            this.dirty = false;
          } else if (msg[0] == 6) {
            this.rows.setMessage(this.rows.takeMessage, this.nextPlayer);
            setPhase(4);
            this.skipped = false;
            this.lastTurn = this.currentPlayer;
            this.rows.lastAction = 0;
            this.waiting = true;
          } else if ((msg[0] == 2) && isValidMove(msg)) {
            this.rows.dealCard(msg[1], this.nextPlayer, msg[2]);
            this.allowTransfer = false;
          } else {
            Main.busy = false;
            BtLink.closeAll();
          }
        }
      }
      catch (Exception e) {
        Main.busy = false;
        BtLink.closeAll();
      }
    }
  }

  /**
   * An empty-handed defender with no open attacks ends the round as defended (phase 5); otherwise
   * the other seats may add attacks, starting from the attacker.
   */
  private void resetToIdle()
  {
    if ((countCells(this.nextPlayer) < 1) && (countOpenAttacks() == 0)) {
      setPhase(5);
      return;
    }
    setPhase(4);
    this.lastTurn = this.currentPlayer;
    this.rows.lastAction = 0;
    this.skipped = false;
  }

  /**
   * Rebuilds seat 0's choices in rows: which cards are enabled, their marks in slotStates (1 means
   * the card may pass the attack on, 3 means pass or cover), the suggested selectedSlot as a
   * position in rows.slotCards, moveCount and pendingMove. pendingAction picks the case: 2 for
   * defending, 1 for leading, 3 for adding attacks; with 0 every card is enabled.
   */
  public final void refreshOptions()
  {
    this.moveCount = 0;
    for (int i = 0; i < 36; i++) {
      this.rows.slotEnabled[i] = (this.rows.pendingAction == 0);
      this.rows.slotStates[i] = 0;
    }
    this.rows.selectedSlot = -1;
    this.rows.pendingMove = 0;

    // j is how many more attacks the defender can take: its hand size, minus the open attacks when
    // seat 0 is attacking.
    int j = countCells(this.nextPlayer);
    if ((this.rows.pendingAction == 1) || (this.rows.pendingAction == 3))
      for (int k = 0; k < 6; k++) {
        if ((this.pairSlots[(k * 2)] != -1) && (this.pairSlots[(k * 2 + 1)] == -1))
          j--;
      }
    if (this.rows.pendingAction == 2) {
      int i4 = -1;

      // pendingMove 2 means a cover is awaited; it is 0 when the table is empty or every attack is
      // already covered.
      this.rows.pendingMove = (this.pairSlots[0] == -1 ? 0 : 2);

      if (hasOpenSlot()) this.rows.pendingMove = 0;
      int k = 0;
      // Passing requires the target to hold at least one card more than the open attacks. Each
      // seat 0 card matching the first attack's rank is marked 1, and the first one found becomes
      // the suggestion.
      if ((this.variant == 1) && (this.allowTransfer) && (this.pairSlots[0] != -1)) {
        int target = -1;
        for (int l = 0; l < this.playerCount; l++) {
          int i1 = this.nextPlayer + 1 + l;
          if (i1 >= this.playerCount)
            i1 -= this.playerCount;
          if ((countCells(i1) <= 0) || (i1 == this.nextPlayer))
            continue;
          target = i1;
          break;
        }

        if (target != -1) {
          int i1 = 1;
          for (int i2 = 0; i2 < 6; i2++) {
            if ((this.pairSlots[(i2 * 2)] != -1) && (this.pairSlots[(i2 * 2 + 1)] == -1))
              i1++;
          }
          if (countCells(target) >= i1) {
            int[] ownCells = cellsWithState(0);
            if (ownCells != null)
              for (int i2 = 0; i2 < ownCells.length; i2++) {
                if (this.ranks[this.pairSlots[0]] != this.ranks[ownCells[i2]])
                  continue;
                this.rows.slotStates[ownCells[i2]] = 1;
                this.rows.slotEnabled[ownCells[i2]] = true;
                this.moveCount += 1;
                if (this.rows.selectedSlot == -1) {
                  for (int i3 = 0; i3 < this.rows.slotCount; i3++) {
                    if (this.rows.slotCards[i3] != ownCells[i2])
                      continue;
                    this.rows.selectedSlot = i3;
                    break;
                  }
                }
                k = 1;
              }
          }
        }
      }
      // l stays 1 only if every open attack can be covered at once, checked greedily in rank
      // order; i4 is the first open pair.
      int l = 1;

      int[] hand = cellsWithState(this.nextPlayer);
      sortCells(hand, 1);
      for (int i1 = 0; (i1 < 6) && 
        (this.pairSlots[(i1 * 2)] != -1); i1++)
      {
        if (this.pairSlots[(i1 * 2 + 1)] == -1) {
          if (i4 == -1) i4 = i1;

          boolean found = false;
          for (int i3 = 0; i3 < hand.length; i3++)
          {
            if ((hand[i3] != -1) && (pairCost(hand[i3], i1) != Integer.MAX_VALUE)) {
              hand[i3] = -1;
              found = true;
              break;
            }
          }

          if (!found) {
            l = 0;
            break;
          }
        }
      }

      if (i4 == -1) l = 0;

      // Every seat 0 card able to cover pair i4 is enabled, and the one with the lowest pairCost
      // is suggested, the earlier card winning ties. Example: covers costing 2 and 6 suggest the
      // one costing 2.
      if (l != 0) {
        int i2 = Integer.MAX_VALUE;
        for (int i1 = 0; i1 < this.rows.slotCount; i1++) {
          int i3 = pairCost(this.rows.slotCards[i1], i4);

          if (i3 == Integer.MAX_VALUE) continue;
          if (i3 < i2) {
            this.rows.selectedSlot = i1;
            i2 = i3;
          }

          // A card already enabled as a passing card is not counted again.
          if (!this.rows.slotEnabled[this.rows.slotCards[i1]]) this.moveCount += 1;

          this.rows.slotEnabled[this.rows.slotCards[i1]] = true;

          if ((k != 0) && (this.rows.slotStates[this.rows.slotCards[i1]] == 1)) {
            this.rows.slotStates[this.rows.slotCards[i1]] = 3;
          }
        }
      }
    }
    else if (this.rows.pendingAction == 1) {
      // Leading: with an empty table every card is playable, otherwise only cards matching the
      // first attack's rank. The lowest plain rank is suggested, falling back to the lowest
      // enabled card when only trumps qualify. Nothing is enabled when the defender has no room.
      if (j > 0) {
        int i2 = Integer.MAX_VALUE;
        if (this.rows.slotCount > 0) {
          for (int i1 = 0; i1 < this.rows.slotCount; i1++) {
            if ((this.pairSlots[0] != -1) && (this.ranks[this.pairSlots[0]] != this.ranks[this.rows.slotCards[i1]])) {
              continue;
            }
            if ((this.ranks[this.rows.slotCards[i1]] < i2) && (this.suits[this.rows.slotCards[i1]] != this.trumpSuit)) {
              i2 = this.ranks[this.rows.slotCards[i1]];
              this.rows.selectedSlot = i1;
            }

            this.rows.slotEnabled[this.rows.slotCards[i1]] = true;
            this.moveCount += 1;
          }
          if (this.rows.selectedSlot == -1) {
            int i3 = Integer.MAX_VALUE;
            for (int i1 = 0; i1 < this.rows.slotCount; i1++) {
              if ((!this.rows.slotEnabled[this.rows.slotCards[i1]]) || (this.ranks[this.rows.slotCards[i1]] >= i3)) continue;
              i3 = this.ranks[this.rows.slotCards[i1]];
              this.rows.selectedSlot = i1;
            }
          }
        }
      }

      // pendingMove is 1 once a lead card is on the table, and 0 before that.
      this.rows.pendingMove = (this.pairSlots[0] != -1 ? 1 : 0);
    } else if (this.rows.pendingAction == 3) {
      this.rows.pendingMove = 3;
      // Adding attacks is allowed while the defender has room and the sixth attack slot (index 10)
      // is free. Cards whose rank appears anywhere on the table are enabled, with the same
      // suggestion rule as for leading.
      if ((j > 0) && (this.pairSlots[10] == -1)) {
        int[] tableCounts = new int[9];
        for (int l = 0; l < 9; l++) tableCounts[l] = 0;
        for (int l = 0; l < 12; l++) {
          if (this.pairSlots[l] == -1)
            continue;
          tableCounts[this.ranks[this.pairSlots[l]]] += 1;
        }
        int i2 = Integer.MAX_VALUE; int i1 = 0;
        for (int i3 = 0; i3 < this.rows.slotCount; i3++) {
          if (tableCounts[this.ranks[this.rows.slotCards[i3]]] <= 0) continue;
          if ((this.ranks[this.rows.slotCards[i3]] < i2) && (this.suits[this.rows.slotCards[i3]] != this.trumpSuit)) {
            i2 = this.ranks[this.rows.slotCards[i3]];
            this.rows.selectedSlot = i3;
          }

          this.rows.slotEnabled[this.rows.slotCards[i3]] = true;
          this.moveCount += 1;
          i1++;
        }
        if ((this.rows.selectedSlot == -1) && (i1 > 0)) {
          i2 = Integer.MAX_VALUE;
          for (int i3 = 0; i3 < this.rows.slotCount; i3++) {
            if ((!this.rows.slotEnabled[this.rows.slotCards[i3]]) || (this.ranks[this.rows.slotCards[i3]] >= i2)) continue;
            i2 = this.ranks[this.rows.slotCards[i3]];
            this.rows.selectedSlot = i3;
          }
        }
      }
    }
  }

  /**
   * Sets up a new game: variant 1 when mode is 1, otherwise 0; two to four seats, defaulting to
   * two; seat 0 local, onlineSlot remote and the rest computer. In a link game it exchanges names
   * and the deal with the peer. All cards start in the stock, and phase 0 of update then deals
   * them.
   */
  public final void start(int mode, int players, int onlineSlot)
  {
    this.variant = (mode == 1 ? mode : 0);
    this.playerCount = ((players > 1) && (players < 5) ? players : 2);
    for (int i = 0; i < 4; i++) {
      this.places[i] = -1;
      this.finished[i] = false;
    }
    releasePairs(-1);

    this.online = false;

    for (int i = 0; i < 4; i++) {
      if (i == 0) this.playerKinds[i] = 0;
      else if (i == onlineSlot) {
        this.playerKinds[i] = 2;
        this.online = true;
      } else {
        this.playerKinds[i] = 1;
      }
    }
    // Handshake: sends ten bytes of PD.cfg starting at index 5 and waits up to 30 seconds for the
    // peer's reply, polling with GameScreen.delay. A timeout or error clears Main.busy and closes
    // the link, and later link checks then skip the remote steps.
    if ((this.online) && (Main.busy)) {
      this.serverAssigned = BtLink.isServer();
      try {
        byte[] msg = new byte[10];
        for (int i1 = 0; i1 < 10; i1++)
          msg[i1] = PD.cfg[(5 + i1)];
        BtLink.sendMessage(msg);
        byte[] reply = null;
        long startTime = System.currentTimeMillis();
        while ((reply == null) && 
          (System.currentTimeMillis() - startTime <= 30000L) && (Main.busy)) {
          reply = BtLink.receiveMessage();
          GameScreen.delay();
        }
        if (reply != null) {
          int count = reply.length < 10 ? reply.length : 10;
          for (int i2 = 0; i2 < count; i2++) {
            this.peerName[i2] = reply[i2];
          }
          this.rows.seatNames[1] = this.peerName;
        } else {
          Main.busy = false;
          BtLink.closeAll();
        }
      } catch (Exception e) {
        Main.busy = false;
        BtLink.closeAll();
      }
    }

    this.currentPlayer = 0;
    this.nextPlayer = 0;
    this.lastTurn = -1;
    setPhase(0);
    // Card i starts as suit i / 9 and rank i % 9; for example, card 20 is suit 2, rank 2.
    for (int i = 0; i < 36; i++) {
      this.suits[i] = (i / 9);
      this.ranks[i] = (i % 9);
      this.cellStates[i] = 4;
    }
    // Shuffle by swapping each card with a random other position
    for (int i = 0; i < 36; i++) {
      // Each position swaps with a position chosen by randomInt, drawn again until it differs from
      // i.
      int i1 = 0;
      while ((i1 = Main.instance.randomInt(36)) == i);

      int j = this.suits[i];
      this.suits[i] = this.suits[i1]; this.suits[i1] = j;
      j = this.ranks[i];
      this.ranks[i] = this.ranks[i1]; this.ranks[i1] = j;
    }

    if ((this.online) && (Main.busy)) {
      byte[] msg;
      // The server sends its shuffle as 73 bytes (suits, ranks, variant). The other side waits up
      // to 30 seconds and replaces its own shuffle and variant with the received ones.
      if (this.serverAssigned) {
        msg = new byte[73];
        for (int i1 = 0; i1 < 36; i1++) {
          msg[i1] = (byte)this.suits[i1];
          msg[(i1 + 36)] = (byte)this.ranks[i1];
        }
        msg[72] = (byte)this.variant;

        if (Main.started) {
          this.rows.popupText = this.rows.variantTexts[this.variant];
          this.rows.popupTimer = 100;
        }
        try {
          BtLink.sendMessage(msg);
        } catch (Exception e) {
          Main.busy = false;
          BtLink.closeAll();
        }
      } else {
        long startTime = System.currentTimeMillis();
        msg = null;
        try {
          while ((msg == null) && 
            (System.currentTimeMillis() - startTime <= 30000L) && (Main.busy)) {
            msg = BtLink.receiveMessage();
            GameScreen.delay();
          }
          if (msg != null) {
            // Incoming deal bytes are checked before use, because they index arrays and variantTexts.
            if ((msg.length < 73) || !isValidDeal(msg)) {
              Main.busy = false;
              BtLink.closeAll();
            } else {
              for (int j = 0; j < 36; j++) {
                this.suits[j] = msg[j];
                this.ranks[j] = msg[(j + 36)];
              }
              this.variant = msg[72];
              this.rows.popupText = this.rows.variantTexts[this.variant];
              this.rows.popupTimer = 100;
            }
          } else {
            Main.busy = false;
            BtLink.closeAll();
          }
        } catch (Exception e) {
          Main.busy = false;
          BtLink.closeAll();
        }
      }
    }
    // Seat 0's card list and every hand size start empty, to be filled by the deal in phase 0.
    this.rows.slotCount = 0;
    for (int i = 0; i < 4; i++) this.rows.handSizes[i] = 0;
    this.rows.stackSize = countCells(4);
  }

  /**
   * One seat's turn in phase 4. Returns 0 when the seat played a card and 1 when it passes.
   * Returns 2 when its input has not arrived yet, which makes update stop and ask again on a later
   * step.
   */
  private int decideTurn(int player)
  {
    if (this.playerKinds[player] == 1) {
      if (tryAddAttack(player)) {
        return 0;
      }
      return 1;
    }if (this.playerKinds[player] == 2) {
      // A remote seat answers with type 3 (add a card) or type 5 (pass); without a message, the
      // result stays 2.
      int j = 2;
      try {
        byte[] msg;
        if ((this.online) && (Main.busy) && 
          ((msg = BtLink.receiveMessage()) != null) && (msg.length > 0)) {
          System.err.println();
          if ((msg[0] == 3) && isValidMove(msg)) {
            this.rows.dealCard(msg[1], player, msg[2]);
            this.dirty = false;
            j = 0;
          }
          if (msg[0] == 5) {
            this.rows.setMessage(this.rows.passMessage, 1);
            j = 1;
          }
        }
      }
      catch (Exception e)
      {
        Main.busy = false;
        BtLink.closeAll();
      }
      return j;
    }if (this.playerKinds[player] == 0) {
      // If seat 0 passed earlier, pass record 5 is sent again and the seat passes.
      if (this.skipped) {
        this.rows.sendRecord((byte)5, (byte)0, (byte)0);
        return 1;
      }if (this.rows.pendingAction != 3) {
        // On the first call for seat 0, its choices switch to adding attacks. With no playable
        // card it passes at once; otherwise it waits.
        this.rows.pendingAction = 3;
        refreshOptions();
        if (this.moveCount < 1) {
          this.rows.lastAction = 3;
          this.skipped = true;
          this.rows.sendRecord((byte)5, (byte)0, (byte)0);
          return 1;
        }

        return 2;
      }if (this.rows.lastAction == 3) {
        // lastAction 3 ends seat 0's adding with a pass.
        this.rows.lastAction = 0;
        this.rows.pendingAction = 0;
        this.skipped = true;
        return 1;
      }return 2;
    }

    return 1;
  }

  /**
   * Sets seat 0's interface mode: 1 when it attacks, 2 when it defends, and 0 otherwise.
   */
  private void updateStatus()
  {
    this.rows.pendingAction = 0;
    if (this.currentPlayer == 0) this.rows.pendingAction = 1;
    if (this.nextPlayer == 0) this.rows.pendingAction = 2;
  }

  /**
   * True when the table has cards and every attack is covered. It returns false at the first open
   * attack, and true at the first empty pair or after all six. Example: pairs (a, c), (a, -) give
   * false, and (a, c), (-, -) give true.
   */
  private boolean hasOpenSlot()
  {
    if (this.pairSlots[0] == -1) return false;
    for (int i = 0; i < 6; i++) {
      if (this.pairSlots[(i * 2)] == -1)
        return true;
      if ((this.pairSlots[(i * 2)] == -1) || (this.pairSlots[(i * 2 + 1)] != -1)) continue; return false;
    }
    return true;
  }

  /**
   * If seat 0 is attacking, or is the seat asked to add, and has no playable card, it is marked as
   * passed and lastAction is set so the next update treats it as a pass.
   */
  public final void resetIfStuck()
  {
    if (((this.currentPlayer == 0) || (this.lastTurn == 0)) && (
      (this.rows.pendingAction == 3) || (this.rows.pendingAction == 1))) {
      refreshOptions();
      if (this.moveCount < 1) {
        this.skipped = true;
        this.rows.lastAction = (this.rows.pendingAction == 3 ? 3 : 1);
      }
    }
  }

  /**
   * One step of the phase machine, run only while dirty. Most branches move at most one card or
   * change the phase, so a round takes many calls.
   */
  public final void update()
  {
    if (!this.dirty) return;

    // The save happens here rather than in setPhase, one step after phase 2 is entered.
    if (this.saveRequested) {
      this.saveRequested = false;
      saveGame();
      cellsWithState(1);
    }

    // Dealing starts from seat 0, or seat 1 on the receiving side of a link, and finds the seat
    // with the fewest cards including those in flight; the first seat found wins ties. When every
    // seat holds six, the trump and turn order are set and leading begins; otherwise the first
    // stock card flies to that seat. Example: two seats holding 3 and 2 cards send the card to
    // seat 1.
    if (this.phase == 0) {
      int[] stock = cellsWithState(4);

      int j = 0;
      if ((this.online) && (!this.serverAssigned)) j = 1;
      int k = 0;
      int i1 = 6;
      for (int i2 = 0; i2 < this.playerCount; i2++) {
        int i3;
        if ((i3 = countCells(j) + this.rows.countFlyingTo(j)) < i1) {
          k = j;
          i1 = i3;
        }

        j++;
        if (j >= this.playerCount) j -= this.playerCount;
      }
      if (i1 >= 6) {
        if (this.variant == 1) this.allowTransfer = true;
        setPhase(2);

        updateTurnOrder();
        this.waiting = false;
        updateStatus();
        this.rows.stackSize = countCells(4);
        this.rows.trumpIndex = (this.cellStates[35] == 4) && (this.trumpSuit != -1) ? 35 : -1;

        return;
      }this.rows.startFlyingCard(k, stock[0]);
      return; }
    // Refill: the seat at the head of refillQueue draws one card per step until it has six,
    // counting cards in flight, and then leaves the queue. An empty queue or empty stock ends the
    // refill and starts the lead.
    if (this.phase == 1) {
      if (this.refillQueue[0] != -1) { int[] stock;
        if ((stock = cellsWithState(4)) != null) {
          if (countCells(this.refillQueue[0]) + this.rows.countFlyingTo(this.refillQueue[0]) < 6) {
            this.rows.startFlyingCard(this.refillQueue[0], stock[0]);
          }
          if (countCells(this.refillQueue[0]) + this.rows.countFlyingTo(this.refillQueue[0]) > 5)
          {
            for (int j = 0; j < 3; j++)
              this.refillQueue[j] = this.refillQueue[(j + 1)];
            this.refillQueue[3] = -1;
            return;
          }
        } else {
          if (this.variant == 1) this.allowTransfer = true;
          setPhase(2);

          this.waiting = false;
          updateStatus();
        }
        return;
      }
      if (this.variant == 1) this.allowTransfer = true;
      setPhase(2);

      this.waiting = false;
      updateStatus();

      return;
    }

    if (this.phase == 2) {
      // Leading: a computer leads until tryLead finds nothing more, a remote seat sends type 1
      // moves and then type 5 to stop, and seat 0 stops when lastAction is 1.
      if (this.playerKinds[this.currentPlayer] == 1) {
        if (!tryLead(this.currentPlayer))
          setPhase(3);
      }
      else if (this.playerKinds[this.currentPlayer] == 2) {
        if ((this.online) && (Main.busy)) {
          try {
            byte[] msg;
            if (((msg = BtLink.receiveMessage()) != null) && (msg.length > 0)) {
              if (msg[0] == 5) {
                setPhase(3);
                refreshOptions();

                return;
              }if ((msg[0] == 1) && isValidMove(msg)) {
                this.rows.dealCard(msg[1], this.currentPlayer, msg[2]);

                return;
              }

              // Any other message type, or a malformed move, stops the link.
              Main.busy = false;
              BtLink.closeAll();
            }
          } catch (Exception e) {
            Main.busy = false;
            BtLink.closeAll();
          }

          return;
        }
      } else if ((this.playerKinds[this.currentPlayer] == 0) && 
        (this.rows.lastAction == 1)) {
        this.rows.lastAction = 0;
        this.rows.pendingAction = 0;
        this.rows.sendRecord((byte)5, (byte)0, (byte)0);

        setPhase(3);
        return;
      }

    }
    else if (this.phase == 3) {
      // Defending: a computer covers one card per step. When it cannot, an empty-handed defender
      // with nothing open ends the round as defended; otherwise the other seats may add attacks.
      if (this.playerKinds[this.nextPlayer] == 1) {
        if (!tryDefend(this.nextPlayer)) {
          if ((countCells(this.nextPlayer) < 1) && (countOpenAttacks() == 0)) {
            setPhase(5);
            return;
          }
          setPhase(4);
          this.lastTurn = this.currentPlayer;
          this.rows.lastAction = 0;
          this.skipped = false;

          return;
        }
      } else if (this.playerKinds[this.nextPlayer] == 2) {
        handleOnlineTurn();

        return;
      }
      // Seat 0 defending: once everything is covered, play moves to phase 4; lastAction 2 means
      // seat 0 takes, so waiting is set.
      if (this.playerKinds[this.nextPlayer] == 0) {
        if (hasOpenSlot()) {
          setPhase(4);
          this.skipped = false;
          this.lastTurn = this.currentPlayer;
          this.rows.lastAction = 0;

          return;
        }
        if (this.rows.lastAction == 2) {
          setPhase(4);
          this.skipped = false;
          this.lastTurn = this.currentPlayer;
          this.rows.lastAction = 0;
          this.waiting = true;
          this.rows.pendingAction = 0;
          this.moveCount = 0;

          return;
        }
      }

    }
    else if (this.phase == 4) {
      // Adding attacks: starting at lastTurn, each seat other than the defender that holds cards
      // is asked in turn. The loop stops when one plays (i2 = 1) or is still waiting for input (i4
      // = 2), and lastTurn keeps pointing at that seat.
      int i2 = 0;
      int i4 = 1;
      int i = 0;
      while (i < this.playerCount) { if ((this.lastTurn != this.nextPlayer) && (countCells(this.lastTurn) > 0) && 
          ((i4 = decideTurn(this.lastTurn)) == 0)) {
          i2 = 1;

          break;
        }
        if (i4 == 2) {
          if (this.nextPlayer == 0) {
            this.rows.lastAction = 0;
            this.rows.pendingAction = 0;
          }

          break;
        }
        this.lastTurn += 1;
        if (this.lastTurn >= this.playerCount) {
          this.lastTurn -= this.playerCount;
        }

        i++; }
      // After a full round of passes: a taking defender gets the table (phase 6). Open attacks go
      // back to the defender, or to phase 6 if it has no cards. A fully covered table is discarded
      // (phase 5).
      if ((i2 == 0) && (i4 != 2))
        if (this.waiting) {
          setPhase(6);
        }
        else if (countOpenAttacks() > 0) {
          if (countCells(this.nextPlayer) > 0) {
            setPhase(3);
            if ((this.currentPlayer == 0) || (this.lastTurn == 0)) {
              this.rows.lastAction = 0;
              this.rows.pendingAction = 0;
            }
            if (this.nextPlayer == 0) {
              this.rows.pendingAction = 2;
              refreshOptions();

              return;
            }
          } else {
            setPhase(6);
          }

        }
        else
          setPhase(5);
    }
    else {
      // Phase 5 discards the table (state 6) and ends the round as defended; phase 6 gives the
      // table to the defender, who then loses the lead.
      if (this.phase == 5) {
        this.rows.startDiscard(6);
        releasePairs(6);
        endRound(true);
      } else if (this.phase == 6) {
        this.rows.startDiscard(this.nextPlayer);
        releasePairs(this.nextPlayer);
        endRound(false);
      }
    }
  }
}
