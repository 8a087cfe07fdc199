"""The texts of the story and the arena, and the cp text groups that show them (issues 8, 9).

Imported by gen_startup.py (cp's text groups, lang0.txt/lang1.txt) and gen_levels.py (the ids
of the hint groups its maps name). The files written from it are committed.

Text ids 200..999 are story texts, given out in the order they are written here. A group is a
list of pages, each page a list of text ids (-1 = empty line); cp stores it as rows x columns, so
every page of a group has the same number of lines (short pages are padded with -1).

Where each group is shown (GameEngine.setState, updateCurrentState, enterTile):
  25 intro pages (state 10)          27+L briefing of level L (state 3)
  39+L outcome of level L (state 4), 51 level 5 after the fiend spoke (pieceArg 2)
  74 chapter pages after the sign screen on levels 3, 6, 9 (state 12)
  76 level 3's chapter card text (state 2, first page only, dialogue panel)
  26/82/83/84 endings (state 11): harsh path (killed the fiend in time, or fought the knight)
     and beast spared / beast killed; merciful path and beast killed / beast spared
  Scenes use the dialogue panel, whose line 1 is drawn highlighted, so their pages hold one
  line, except the choice pages (line 0 the question, lines 1.. the answers):
  0, 5, 6 boss meeting (scene 7, level 0): 5 is the three-way choice
  52, 53, 54/55, 56/57 messages after the opening bars of levels 0, 2, 6, 9 (scene 8)
  58, 63, 64, 65 the grey knight (scene 35, level 8): 63 spare or fight
  69 the fiend speaks when the level-5 bar runs out (scene 34)
  70 death (scenes 28, 29)
  71, 72, 85, 86, 87, 88, 89 the beast (scene 31, level 11): 86 spare or kill
  73 ingredient picked up (scene 8; written by gen_startup)
  90.. hint groups named by the maps' type-8 zones (scene 8, only with hints on)
  77..81 the arena (issue 9): see its section at the end
"""

TEXTS = {}          # id -> (English, Polish)
_next = [200]


def t(en, pl):
    tid = _next[0]
    _next[0] += 1
    assert tid < 1000 and tid not in (98, 102, 156, 164, 169, 171)
    TEXTS[tid] = (en, pl)
    return tid


def pages(*pgs):
    """A group from pages given as text ids or lists of text ids."""
    pgs = [p if isinstance(p, list) else [p] for p in pgs]
    width = max(len(p) for p in pgs)
    return [p + [-1] * (width - len(p)) for p in pgs]


GROUPS = {}

# ------------------------------------------------------------------------------ intro (state 10)
GROUPS[25] = pages(
    t('For a month the valley has known no peace. Bandits burn the farms, creatures crawl out '
      'of the marsh, and soldiers in grey rule the town.',
      'Od miesiąca dolina nie zna spokoju. Bandyci palą zagrody, z bagien wypełzają potwory, '
      'a w mieście rządzą żołnierze w szarych płaszczach.'),
    t('You are a sword for hire. The elder of the village has paid you to clear the road and '
      'find out who is behind it all.',
      'Jesteś najemnym szermierzem. Starszy wioski zapłacił ci, abyś oczyścił drogę i odkrył, '
      'kto za tym wszystkim stoi.'),
    t('You have a sword of steel and one of silver, four magic signs, and the skill to brew '
      'potions. Your road starts at the edge of the village.',
      'Masz miecz stalowy i srebrny, cztery magiczne znaki i umiejętność warzenia eliksirów. '
      'Twoja droga zaczyna się na skraju wioski.'))

# ------------------------------------------------------------------ levels: briefing, outcome
LEVELS = [
    ('The village road', 'Wiejska droga',
     'Bandits roam the road to the village. Find their chief and deal with him. Signposts '
     'along the way give advice.',
     'Na drodze do wioski grasują bandyci. Znajdź ich herszta i rozpraw się z nim. '
     'Drogowskazy po drodze udzielą ci rad.',
     'The road to the village is clear. The bandits have fled into the forest.',
     'Droga do wioski jest wolna. Bandyci uciekli do lasu.'),
    ('The forest', 'Las',
     'The bandits hold a merchant captive in the forest, guarded by a huge wolf, the leader '
     'of the pack. Kill the wolf and free the merchant.',
     'Bandyci więżą w lesie kupca, a pilnuje go ogromny wilk, przywódca stada. Zabij wilka '
     'i uwolnij kupca.',
     'The merchant is free. He tells you that the bandits camp in the hills and take orders '
     'from someone in the town.',
     'Kupiec jest wolny. Mówi ci, że bandyci obozują na wzgórzach i słuchają rozkazów '
     'kogoś z miasta.'),
    ('The bandit camp', 'Obóz bandytów',
     'Climb to the bandit camp in the hills and break the band for good.',
     'Wespnij się do obozu bandytów na wzgórzach i rozbij bandę na dobre.',
     'The camp is burning and the band is broken. A letter in the chief\'s tent speaks of a '
     'fiend in the marsh and a grey knight in the town.',
     'Obóz płonie, a banda jest rozbita. List w namiocie herszta wspomina o biesie na '
     'bagnach i o szarym rycerzu w mieście.'),
    ('The edge of the marsh', 'Skraj bagien',
     'The marsh begins here. Biting plants, ghouls and wraiths hide in the reeds. Find the '
     'way into the deep marsh.',
     'Tu zaczynają się bagna. W trzcinach kryją się gryzące rośliny, ghule i upiory. '
     'Znajdź drogę w głąb bagien.',
     'You reach the deep marsh. The ground grows soft under your boots.',
     'Docierasz w głąb bagien. Ziemia mięknie ci pod butami.'),
    ('The deep marsh', 'Głębokie bagna',
     'The ground here can swallow you. If you start to sink, press the arrow that appears '
     'to pull yourself out.',
     'Ta ziemia potrafi wciągnąć. Jeśli zaczniesz się zapadać, naciskaj pokazaną strzałkę, '
     'aby się wydostać.',
     'Beyond the reeds lies a hollow. The fiend of the marsh lives there.',
     'Za trzcinami leży kotlina. Mieszka w niej bies z bagien.'),
    ('The fiend\'s hollow', 'Kotlina biesa',
     'The fiend waits in its hollow. Defeat it before the bar near the bottom of the screen '
     'fills up, or hold out until it speaks.',
     'Bies czeka w swojej kotlinie. Pokonaj go, zanim zapełni się pasek na dole ekranu, '
     'albo przetrwaj, aż przemówi.',
     'The fiend is dead and the marsh is quiet. Now the town, and its grey knight.',
     'Bies nie żyje, a na bagnach zapada cisza. Teraz czas na miasto i szarego rycerza.'),
    ('The town gate', 'Brama miasta',
     'Fog covers the town. The grey knight\'s soldiers guard the gate. Get inside.',
     'Miasto spowija mgła. Bramy strzegą żołnierze szarego rycerza. Dostań się do środka.',
     'You slip through the gate into the streets.',
     'Prześlizgujesz się przez bramę na ulice miasta.'),
    ('The foggy streets', 'Zamglone ulice',
     'Soldiers patrol the streets and strange plants grow between the stones. Find the way '
     'to the keep.',
     'Ulice patrolują żołnierze, a między kamieniami rosną dziwne rośliny. Znajdź drogę '
     'do twierdzy.',
     'The keep of the grey knight stands before you.',
     'Przed tobą wznosi się twierdza szarego rycerza.'),
    ('The keep', 'Twierdza',
     'The grey knight waits in his keep, among his soldiers. Defeat him.',
     'Szary rycerz czeka w swojej twierdzy, pośród swoich żołnierzy. Pokonaj go.',
     'The town is free. The road leads on to the lake, where the trouble began.',
     'Miasto jest wolne. Droga prowadzi dalej, nad jezioro, gdzie zaczęły się kłopoty.'),
    ('The lake shore', 'Brzeg jeziora',
     'Dark water lies ahead. Do not fall in: the lake is deep and cold. Ghouls and wraiths '
     'roam the shore.',
     'Przed tobą ciemna woda. Nie wpadnij do niej: jezioro jest głębokie i zimne. Po brzegu '
     'krążą ghule i upiory.',
     'You follow the shore to the old ruins.',
     'Idziesz brzegiem aż do starych ruin.'),
    ('The sunken ruins', 'Zatopione ruiny',
     'Half of the ruins stand in the lake. Something huge moves under the water.',
     'Połowa ruin stoi w jeziorze. Pod wodą porusza się coś ogromnego.',
     'A cave opens in the rocks. It is the den of the beast.',
     'W skałach otwiera się jaskinia. To legowisko bestii.'),
    ('The beast\'s den', 'Legowisko bestii',
     'The beast of the lake sleeps here, the root of the valley\'s trouble. When its arms rise '
     'from the ground, jump onto one with up and stab it with down.',
     'Tu śpi bestia z jeziora, źródło nieszczęść doliny. Gdy jej ramiona wyjdą z ziemi, '
     'wskocz na jedno strzałką w górę i dźgaj je strzałką w dół.',
     'The den is silent. Your work in the valley is done.',
     'W legowisku zapada cisza. Twoja praca w dolinie dobiegła końca.'),
]
BLANK = t('', '')    # an empty line between a title and its text
TITLES = []
for lv, (title_en, title_pl, brief_en, brief_pl, out_en, out_pl) in enumerate(LEVELS):
    title = t('Level %d: %s' % (lv + 1, title_en), 'Poziom %d: %s' % (lv + 1, title_pl))
    TITLES.append(title)
    GROUPS[27 + lv] = pages([title, BLANK, t(brief_en, brief_pl)])
    GROUPS[39 + lv] = pages([title, BLANK, t(out_en, out_pl)])
GROUPS[51] = pages([TITLES[5], BLANK, t(
    'The fiend told you that the grey knight poisons the marsh for the warlord. You leave it '
    'in peace and make for the town.',
    'Bies wyjawił ci, że to szary rycerz zatruwa bagna na rozkaz wodza. Zostawiasz go '
    'w spokoju i ruszasz do miasta.')])

GROUPS[74] = pages(t(
    'A new chapter begins. Your sword has learned new combos: press a direction during a '
    'strike to try them.',
    'Zaczyna się nowy rozdział. Twój miecz poznał nowe kombinacje: wciśnij kierunek podczas '
    'ciosu, aby je wypróbować.'))
GROUPS[76] = pages(t(
    'Chapter two: the marsh. The bandits are broken, but the trouble is not over.',
    'Rozdział drugi: bagna. Bandyci są rozbici, ale kłopoty się nie skończyły.'))

# ---------------------------------------------------------------------------- endings (state 11)
THE_END = t('The end.', 'Koniec.')
GROUPS[82] = pages([t(
    'The beast is dead, and so is everyone who stood in your way. The valley is safe, but '
    'nobody thanks you. You ride on alone.',
    'Bestia nie żyje, podobnie jak wszyscy, którzy stanęli ci na drodze. Dolina jest '
    'bezpieczna, ale nikt ci nie dziękuje. Odjeżdżasz sam.'), BLANK, THE_END])
GROUPS[26] = pages([t(
    'You left the beast asleep in its lake. The valley pays you, but asks you to leave: '
    'people fear a sword that never stops.',
    'Zostawiłeś bestię uśpioną w jeziorze. Dolina płaci ci, ale prosi, abyś odjechał: '
    'ludzie boją się miecza, który nie zna litości.'), BLANK, THE_END])
GROUPS[84] = pages([t(
    'The beast is dead. The fiend and the knight you spared help the valley heal, and the '
    'elder pays you twice what he promised.',
    'Bestia nie żyje. Bies i rycerz, których oszczędziłeś, pomagają dolinie się odrodzić, '
    'a starszy płaci ci dwa razy tyle, ile obiecał.'), BLANK, THE_END])
GROUPS[83] = pages([t(
    'You spared all who could be spared. The knight rebuilds the town, the fiend guards the '
    'marsh and the beast sleeps. The valley calls you its friend.',
    'Oszczędziłeś wszystkich, których można było oszczędzić. Rycerz odbudowuje miasto, bies '
    'strzeże bagien, a bestia śpi. Dolina nazywa cię swoim przyjacielem.'), BLANK, THE_END])

# ------------------------------------------------------------- scene 7: the bandit chief (level 0)
# even pages put the camera on the chief, odd ones on the hero
GROUPS[0] = pages(
    t('Chief: So the village hired a sword. Turn back, stranger, while you still can.',
      'Herszt: Więc wioska wynajęła miecz. Zawracaj, obcy, póki możesz.'),
    t('You: Your men burn their barns and rob their carts. It ends today.',
      'Ty: Twoi ludzie palą im stodoły i rabują wozy. Dziś to się kończy.'),
    t('Chief: Big words. So what will you do with me?',
      'Herszt: Wielkie słowa. No to co ze mną zrobisz?'))
GROUPS[5] = pages([
    t('What do you do?', 'Co robisz?'),
    t('Tell him to leave the valley.', 'Każ mu opuścić dolinę.'),
    t('Wound him and let him run.', 'Zrań go i pozwól mu uciec.'),
    t('Kill him.', 'Zabij go.')])
GROUPS[6] = pages(t('Chief: Fine, I am going. But you have not seen the last of me.',
                    'Herszt: Dobra, odchodzę. Ale jeszcze się spotkamy.'))

# ----------------------------------------------------- scene 8 after the opening bars (state 0)
GROUPS[52] = pages(t('The village is near. Bandits wait on the road ahead.',
                     'Wioska jest blisko. Na drodze przed tobą czekają bandyci.'))
GROUPS[53] = pages(t('The bandit camp lies ahead. Whoever leads them now, the band ends here.',
                     'Przed tobą obóz bandytów. Kto by nimi teraz nie dowodził, tu banda się '
                     'skończy.'))
GROUPS[54] = pages(t('The marsh is behind you. Ahead, the town sleeps under a thick fog.',
                     'Bagna zostały za tobą. Przed tobą miasto śpi pod gęstą mgłą.'))
GROUPS[55] = pages(t('The fiend\'s words stay with you: the grey knight poisons the land. The '
                     'town lies ahead in the fog.',
                     'Słowa biesa nie dają ci spokoju: to szary rycerz truje tę ziemię. '
                     'Miasto leży przed tobą we mgle.'))
GROUPS[56] = pages(
    t('Knight: Swordsman! The fiend spoke the truth. The warlord\'s men woke the beast in the '
      'lake with their poison.',
      'Rycerz: Szermierzu! Bies mówił prawdę. Ludzie wodza obudzili bestię w jeziorze swoją '
      'trucizną.'),
    t('Knight: Put it back to sleep if you can. Good luck.',
      'Rycerz: Uśpij ją, jeśli zdołasz. Powodzenia.'))
GROUPS[57] = pages(
    t('Knight: Swordsman! The beast lives in the lake ahead. I owe you my life, so take my '
      'warning: be careful.',
      'Rycerz: Szermierzu! W jeziorze przed tobą żyje bestia. Zawdzięczam ci życie, więc '
      'posłuchaj: uważaj na siebie.'))

# ----------------------------------------------------------- scene 34: the fiend (level 5)
GROUPS[69] = pages(
    t('Fiend: Enough! Stop, swordsman, and listen to me.',
      'Bies: Dość! Stój, szermierzu, i posłuchaj mnie.'),
    t('Fiend: I do not poison this marsh. The grey knight in the town does, for the warlord.',
      'Bies: To nie ja zatruwam te bagna. Robi to szary rycerz z miasta, na rozkaz wodza.'),
    t('You: Then I am going to the town. Stay in your marsh.',
      'Ty: W takim razie idę do miasta. Zostań na swoich bagnach.'))

# ---------------------------------------------------- scene 35: the grey knight (level 8)
GROUPS[58] = pages(
    t('Knight: Stop! I yield. You fight well, swordsman.',
      'Rycerz: Stój! Poddaję się. Dobrze walczysz, szermierzu.'),
    t('You: Your soldiers starved this town. Why?',
      'Ty: Twoi żołnierze zagłodzili to miasto. Dlaczego?'),
    t('Knight: The warlord ordered it. Spare me, and I will leave his service.',
      'Rycerz: Taki był rozkaz wodza. Daruj mi życie, a porzucę jego służbę.'))
GROUPS[63] = pages([t('Spare the knight?', 'Oszczędzić rycerza?'),
                    t('Spare him.', 'Oszczędź go.'),
                    t('Fight on.', 'Walcz dalej.')])
GROUPS[64] = pages(
    t('You: Go, and help this town instead of robbing it.',
      'Ty: Idź i pomóż temu miastu, zamiast je łupić.'),
    t('Knight: I will. I will not forget this.', 'Rycerz: Tak zrobię. Nie zapomnę ci tego.'))
GROUPS[65] = pages(t('You: No more words. Stand up and fight.',
                     'Ty: Dość gadania. Wstawaj i walcz.'))

# -------------------------------------------------------------------------- death (28, 29)
GROUPS[70] = pages(t('You have fallen. The level starts again.',
                     'Poległeś. Poziom zaczyna się od nowa.'))

# ------------------------------------------------------------ scene 31: the beast (level 11)
GROUPS[71] = pages(t('The ground shakes. A huge beast rises from the dark water!',
                     'Ziemia drży. Z ciemnej wody wynurza się ogromna bestia!'))
GROUPS[72] = pages(
    t('Beast: Who dares to wake me? My arms will crush you!',
      'Bestia: Kto śmie mnie budzić? Moje ramiona cię zmiażdżą!'),
    t('Jump onto an arm with up when the arrow shows. Hold on with the arrow against its '
      'swing, and stab it with down.',
      'Gdy pojawi się strzałka, wskocz na ramię strzałką w górę. Trzymaj się strzałką '
      'przeciwną do jego ruchu i dźgaj je strzałką w dół.'))
GROUPS[85] = pages(
    t('Beast: Stop... You have beaten my arms. Hear me, small one.',
      'Bestia: Dość... Pokonałeś moje ramiona. Wysłuchaj mnie, mały.'),
    t('Beast: I woke because the warlord\'s men poisoned my lake. Let me sleep and I will '
      'trouble no one.',
      'Bestia: Obudziłam się, bo ludzie wodza zatruli moje jezioro. Pozwól mi spać, a nikomu '
      'nie będę szkodzić.'))
GROUPS[86] = pages([t('What do you do?', 'Co robisz?'),
                    t('Let the beast sleep.', 'Pozwól bestii spać.'),
                    t('Kill the beast.', 'Zabij bestię.')])
GROUPS[87] = pages(t('You: Too many have died because of you. This ends now.',
                     'Ty: Przez ciebie zginęło zbyt wielu. To się teraz skończy.'))
GROUPS[88] = pages(t('Beast: Then strike, if you must...',
                     'Bestia: Uderz więc, jeśli musisz...'))
GROUPS[89] = pages(t('You: Sleep, then. The valley will keep your lake clean.',
                     'Ty: Śpij więc. Dolina zadba o czystość twojego jeziora.'))

# --------------------------------------------------------- hint groups (type-8 map zones)
HINT_WALK, HINT_STRIKE, HINT_BLOCK, HINT_SIGNS, HINT_SWORDS, HINT_INGREDIENTS, HINT_EXIT, \
    HINT_CHIEF, HINT_MUD, HINT_WATER, HINT_SPARE, HINT_ARMS = range(90, 102)
GROUPS[HINT_WALK] = pages(t(
    'Walk with left and right (4, 6). Jump with up (2); a jump costs energy, the blue bar.',
    'Chodź strzałkami w lewo i w prawo (4, 6). Skacz strzałką w górę (2); skok kosztuje '
    'energię, czyli niebieski pasek.'))
GROUPS[HINT_STRIKE] = pages(t(
    'Strike with fire (5). Press a direction during a strike to chain a combo.',
    'Uderzaj środkowym klawiszem (5). Wciśnij kierunek podczas ciosu, aby połączyć ciosy.'))
GROUPS[HINT_BLOCK] = pages(t(
    'Block with down (8). Blocking a blow from the front costs a little energy.',
    'Blokuj strzałką w dół (8). Zablokowanie ciosu z przodu kosztuje trochę energii.'))
GROUPS[HINT_SIGNS] = pages(t(
    'Cast the chosen sign with the left soft key or 0. Press * to choose the next sign.',
    'Rzuć wybrany znak lewym klawiszem lub 0. Wciśnij *, aby wybrać następny znak.'))
GROUPS[HINT_SWORDS] = pages(t(
    'Press # to switch between the steel and the silver sword. Some enemies fear one more '
    'than the other.',
    'Wciśnij #, aby zmienić miecz stalowy na srebrny i z powrotem. Niektórzy wrogowie boją '
    'się jednego bardziej niż drugiego.'))
GROUPS[HINT_INGREDIENTS] = pages(t(
    'Three ingredients hide on every level. Pick them up to brew potions between levels.',
    'Na każdym poziomie ukryte są trzy składniki. Zbieraj je, aby warzyć eliksiry między '
    'poziomami.'))
GROUPS[HINT_EXIT] = pages(t('The gate ahead is the way out of this level.',
                            'Brama przed tobą to wyjście z tego poziomu.'))
GROUPS[HINT_CHIEF] = pages(t('The bandit chief is just ahead.',
                             'Herszt bandytów jest tuż przed tobą.'))
GROUPS[HINT_MUD] = pages(t(
    'Soft ground ahead! If you sink, press the arrow shown at the bottom of the screen.',
    'Przed tobą grząski grunt! Jeśli zaczniesz tonąć, naciskaj strzałkę pokazaną na dole '
    'ekranu.'))
GROUPS[HINT_WATER] = pages(t(
    'Deep water to the left! Whoever falls in sinks and drowns.',
    'Po lewej głęboka woda! Kto do niej wpadnie, tonie.'))
GROUPS[HINT_SPARE] = pages(t(
    'The grey knight is ahead. Beat him, and he may ask for mercy.',
    'Przed tobą szary rycerz. Pokonaj go, a może poprosi o litość.'))
GROUPS[HINT_ARMS] = pages(t(
    'Step onto the dark pool ahead to wake the beast of the lake.',
    'Wejdź na ciemną sadzawkę przed tobą, aby obudzić bestię z jeziora.'))

# ----------------------------------------------------------- the arena (levels 100..103)
#  77 intro (state 10), 78 briefing (state 3): paintBlock draws the stage (cycle-stage) and the
#  kill target one row above lines 1 and 2, so lines 0 and 1 end in an empty row for them
#  79 a stage won (state 4), 80 time up with too few kills, 81 died (state 11)
GROUPS[77] = pages(
    t('Welcome to the arena. Enemies come in waves through its gates, and a bar at the bottom '
      'of the screen shows the time left.',
      'Witaj na arenie. Wrogowie nadchodzą falami przez jej bramy, a pasek na dole ekranu '
      'pokazuje pozostały czas.'),
    t('Kill as many as the stage asks before the time runs out. Every kill adds to your '
      'score; the bar turns green once you have killed enough.',
      'Zabij tylu, ilu wymaga etap, zanim skończy się czas. Każde zabójstwo podnosi twój '
      'wynik; pasek zmienia kolor na zielony, gdy zabijesz dość wrogów.'))
GROUPS[78] = pages([t('Arena stage\\n', 'Etap areny\\n'),
                    t('Kills needed\\n', 'Wymagane zabójstwa\\n'), BLANK])
GROUPS[79] = pages(t('Stage won! The next stage is harder. Your health carries over.',
                     'Etap wygrany! Następny etap jest trudniejszy. Twoje zdrowie przechodzi '
                     'dalej.'))
GROUPS[80] = pages(t('Time is up, and you have not killed enough. The arena is over.',
                     'Czas minął, a ty nie zabiłeś dość wrogów. Koniec areny.'))
GROUPS[81] = pages(t('You have fallen in the arena. The arena is over.',
                     'Poległeś na arenie. Koniec areny.'))
