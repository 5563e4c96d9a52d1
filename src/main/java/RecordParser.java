/**
 * Decodes one comma-separated record into public fields, using the character at offset 6 as a kind
 * code that decides which fields the following tokens fill. Tokens are read from offset 8 through
 * MainCanvas's shared tokenizer, so nothing else may call startTokens or nextToken while
 * parseRecord runs. After the kind-specific fields are filled, empty labels become null and a name
 * is resolved through PairStore.pairs, a flat list of alternating key and value strings kept as a
 * small most-recently-used table. Fields are never cleared between calls, so a field that a kind
 * does not set keeps its value from the previous record.
 */
public final class RecordParser {
   public char kind;
   public int index;
   public int value;
   public int level;
   public String name;
   public String text;
   public String firstLabel;
   public String secondLabel;
   public int minValue;
   public int maxValue;
   public int extra;
   public int extra2;
   public String data;

   /**
    * A bad integer token stops the rest of the parse after printing the trace. Fields assigned
    * before the failing token keep their new values, and the name lookup is skipped.
    */
   public final void parseRecord(String record, int baseIndex) {
      try {
         this.kind = record.charAt(6);
         MainCanvas.instance.startTokens(record, 8, ",");
         // The first token is an offset added to baseIndex: with baseIndex 10 and token "4", index
         // becomes 14.
         this.index = baseIndex + Integer.parseInt(MainCanvas.instance.nextToken());
         // Kinds are compared as character codes, so 48 through 56 are the digits '0' to '8', and
         // the later codes are lowercase letters.
         if(this.kind == 48) {
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
            this.firstLabel = MainCanvas.instance.nextToken();
            this.secondLabel = MainCanvas.instance.nextToken();
            this.text = MainCanvas.instance.nextToken();
            this.name = MainCanvas.instance.nextToken();
            this.level = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind == 49) {
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
            this.level = Integer.parseInt(MainCanvas.instance.nextToken());
            this.text = MainCanvas.instance.nextToken();
         } else if(this.kind == 50) {
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
            this.name = MainCanvas.instance.nextToken();
            this.firstLabel = MainCanvas.instance.nextToken();
            this.secondLabel = MainCanvas.instance.nextToken();
            this.text = MainCanvas.instance.nextToken();
            this.level = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind == 51) {
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
            this.level = Integer.parseInt(MainCanvas.instance.nextToken());
            this.name = MainCanvas.instance.nextToken();
            this.text = MainCanvas.instance.nextToken();
         } else if(this.kind == 52) {
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind == 53) {
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind == 54) {
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind == 55) {
            this.text = MainCanvas.instance.nextToken();
            this.extra2 = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind == 56) {
            // Unlike the other kinds, text here is everything after the first comma in the whole
            // record, commas included, not a single token.
            this.text = record.substring(record.indexOf(",") + 1);
         } else if(this.kind == 101) {
            this.text = record.substring(record.indexOf(",") + 1);
         } else if(this.kind == 97) {
            this.name = MainCanvas.instance.nextToken();
            this.extra = Integer.parseInt(MainCanvas.instance.nextToken());
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind == 98) {
            this.name = MainCanvas.instance.nextToken();
            // A missing or empty bound falls back to 33 for the minimum and 39 for the maximum,
            // through the helpers below.
            this.minValue = parseIntOr33(MainCanvas.instance.nextToken());
            this.maxValue = parseIntOr39(MainCanvas.instance.nextToken());
            this.value = Integer.parseInt(MainCanvas.instance.nextToken());
         } else if(this.kind != 99) {
            if(this.kind == 115) {
               this.text = MainCanvas.instance.nextToken();
               this.minValue = parseIntOr33(MainCanvas.instance.nextToken());
               this.maxValue = parseIntOr39(MainCanvas.instance.nextToken());
            } else if(this.kind == 122) {
               this.value = Integer.parseInt(MainCanvas.instance.nextToken());
               this.text = MainCanvas.instance.nextToken();
               // nextToken can give null when the record ends early, and both null and empty fall
               // back to a fixed status word.
               if(this.text == null || "".equals(this.text)) {
                  this.text = "正常";
               }
            } else if(this.kind == 120) {
               this.value = Integer.parseInt(MainCanvas.instance.nextToken());
               this.minValue = parseIntOr33(MainCanvas.instance.nextToken());
               this.maxValue = parseIntOr39(MainCanvas.instance.nextToken());
               this.extra2 = Integer.parseInt(MainCanvas.instance.nextToken());
               this.data = MainCanvas.instance.nextToken();
            } else if(this.kind == 114) {
               // An empty or absent value token is stored as -1 instead of being passed to
               // parseInt.
               String valueText = MainCanvas.instance.nextToken();
               if(valueText == null || "".equals(valueText)) {
                  valueText = null;
               }

               if(valueText != null) {
                  this.value = Integer.parseInt(valueText);
               } else {
                  this.value = -1;
               }

               this.extra2 = Integer.parseInt(MainCanvas.instance.nextToken());
            } else if(this.kind == 121) {
               this.value = Integer.parseInt(MainCanvas.instance.nextToken());
               record = MainCanvas.instance.nextToken();
               String slot = MainCanvas.instance.nextToken();
               // The third token picks the slot: "m" stores the label token in secondLabel, and
               // anything else stores it in firstLabel.
               if(slot.equals("m")) {
                  this.secondLabel = record;
               } else {
                  this.firstLabel = record;
               }

               this.level = Integer.parseInt(MainCanvas.instance.nextToken());
            } else if(this.kind == 113) {
               this.minValue = Integer.parseInt(MainCanvas.instance.nextToken());
            } else if(this.kind == 104) {
               this.value = Integer.parseInt(MainCanvas.instance.nextToken());
               this.text = MainCanvas.instance.nextToken();
            }
         }

         if("".equals(this.firstLabel)) {
            this.firstLabel = null;
         }

         if("".equals(this.secondLabel)) {
            this.secondLabel = null;
         }

         int pos;
         if(this.name != null) {
            if((pos = this.name.indexOf('\u0015')) > -1) {
               // The list keeps at most 20 pairs. At 40 elements the oldest pair, at positions 0
               // and 1, is dropped before the lookup. Index 1 is removed first so that index 0
               // still points at its key.
               if(PairStore.pairs.size() >= 40) {
                  PairStore.pairs.removeElementAt(1);
                  PairStore.pairs.removeElementAt(0);
               }

               boolean found = false;

               // baseIndex is reused here as the loop counter, since its value is already in
               // index. Keys sit at even positions, each followed by its value.
               for(baseIndex = 0; baseIndex < PairStore.pairs.size(); baseIndex += 2) {
                  if(PairStore.pairs.elementAt(baseIndex).equals(this.name.substring(0, pos))) {
                     this.name = this.name.substring(pos + 1);
                     PairStore.pairs.setElementAt(this.name, baseIndex + 1);
                     found = true;
                     break;
                  }
               }

               if(!found) {
                  PairStore.pairs.addElement(this.name.substring(0, pos));
                  this.name = this.name.substring(pos + 1);
                  PairStore.pairs.addElement(this.name);
               }
            } else {
               // A bare name is treated as a key and searched from the newest pair backwards,
               // stepping by 2 so that only keys are compared.
               for(pos = PairStore.pairs.size() - 2; pos >= 0 && !this.name.equals((String)PairStore.pairs.elementAt(pos)); pos -= 2) {
                  ;
               }

               // On a hit the pair moves to the end of the list, which makes it the last to be
               // evicted. Removing at pos twice takes the key and then the value that shifted into
               // its place.
               if(pos >= 0) {
                  record = (String)PairStore.pairs.elementAt(pos);
                  this.name = (String)PairStore.pairs.elementAt(pos + 1);
                  PairStore.pairs.removeElementAt(pos);
                  PairStore.pairs.removeElementAt(pos);
                  PairStore.pairs.addElement(record);
                  PairStore.pairs.addElement(this.name);
               } else {
                  // An unknown key leaves name null.
                  this.name = null;
               }
            }
         }
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns 33 ('!') for a null or empty token, and otherwise the parsed value.
    */
   private static int parseIntOr33(String s) {
      return s == null || "".equals(s) ? '!' : Integer.parseInt(s);
   }

   /**
    * Works the same way, with a fallback of 39 ('\'').
    */
   private static int parseIntOr39(String s) {
      return s == null || "".equals(s) ? '\'' : Integer.parseInt(s);
   }
}
