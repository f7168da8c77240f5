#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (formats: the readers in AppTHQsusi).

Run from the repository root: python3 data/makedata.py
Art is a blank placeholder (1x1 transparent pixel); texts are short plain labels.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(v): return struct.pack('>B', v & 0xFF)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s32(v): return struct.pack('>i', v)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- screen script (/db tables 0-2)
# Commands (table 2): name -> (operation, parameter); operations as the CMD_* constants.
BACK, LOAD, QUIT, SCROLL, SELECT, LINK, LANG_STEP, LANG_SET, LANG_RESTORE, CALL = 2, 3, 4, 7, 8, 9, 10, 11, 13, 14
COMMANDS = [
    ('restore_language', LANG_RESTORE, 0),
    ('back', BACK, 0),
    ('quit', QUIT, 0),
    ('select', SELECT, 0),
    ('language_prev', LANG_STEP, -1),
    ('language_next', LANG_STEP, 1),
    ('language_set', LANG_SET, 0),
    # loadScreen(load id, event mask): 2 recipes, 4 demons, 8 objects, 32 challenges, 64 profile
    ('load_boot', LOAD, (2 | 4 | 8 | 32 | 64) << 16 | 1),
    ('scroll_down', SCROLL, 1),
    ('scroll_up', SCROLL, -1),
    ('game_link', LINK, 0),
    ('free_content', LINK, 1),
    ('language_register', CALL, 1),
    ('read_links', CALL, 2),
    ('title_music', CALL, 3),
    ('mode_music', CALL, 4),
    ('volume', CALL, 5),
    ('force_reload', CALL, 6),
    ('load_language', LOAD, 4096 << 16 | 1),
    ('load_again', LOAD, 1),
    ('worlds', CALL, 7),
    ('battle_selected', CALL, 8),
    ('battle_frame', CALL, 9),
    ('battle_over', CALL, 10),
    ('battle_end', CALL, 11),
    ('save_profile', CALL, 36),
    ('bonus', CALL, 37),
    ('bonus_key', CALL, 38),
    ('no_mode', CALL, 12),
    ('stop_music', CALL, 13),
    ('new_game', CALL, 14),
    ('world', CALL, 15),
    ('world_return', CALL, 16),
    ('world_walk', CALL, 17),
    ('world_view', CALL, 18),
    ('station_battle', CALL, 19),
    ('world_done', CALL, 20),
    ('station', CALL, 21),
    ('world_continue', CALL, 22),
    # the world of currentWorld: 4 opponents, 8 objects, 1024 its /metaleveldata entry
    ('load_world', LOAD, (4 | 8 | 1024) << 16 | 1),
    ('own_list', CALL, 23),
    ('shop_choice', CALL, 24),
    ('list_enter', CALL, 25),
    ('list_frame', CALL, 26),
    ('buy_recipe', CALL, 27),
    ('buy_challenge', CALL, 28),
    ('challenge', CALL, 29),
    ('text_done', CALL, 30),
    ('timed', CALL, 31),
    ('tutorial_entry', CALL, 32),
    ('tutorial', CALL, 33),
    ('load_tutorial', LOAD, 16 << 16 | 1),
    ('resume', CALL, 34),
    ('drop_battle', CALL, 35),
    ('save_battle', LOAD, (1 | 128) << 16 | 1),  # the profile, then the battle
    # a saved battle: its opponents and world, the profile, the battle, the world's entry
    ('load_resume', LOAD, (4 | 8 | 64 | 512 | 1024) << 16 | 1),
]
CMD = {name: i + 1 for i, (name, _, _) in enumerate(COMMANDS)}

# Conditions (low byte of an action value); NOT negates.
LANGUAGE, SAVED_GAME, GAME_LINK, FREE_CONTENT = 1, 2, 7, 8
UNLOCKED, AT_STATION, QUEST, OWN_ITEMS, SHOP_ITEMS, AFFORD, CHALLENGE, MESSAGE_WAITS, CAN_SAVE, BONUS = range(10, 20)
NOT = 0x80

# Soft-key and menu label ids (string 24 + id).
L_SELECT, L_BACK, L_QUIT, L_QUEST, L_BATTLE, L_CHALLENGES, L_SHOP, L_TUTORIAL, L_OPTIONS, L_HELP, \
    L_ABOUT, L_YES, L_NO, L_CONTINUE, L_MENU, L_LANGUAGE, L_MUSIC, L_STATISTICS, L_MORE, L_BUY, L_OK, \
    L_NEW_GAME, L_TIME_ATTACK, L_SPELLS, L_PLAY = range(25)
L_VOLUME = 40  # string 64; handleMenuSelect changes the volume on the menu entry of value 40
L_GAME_LINK = 72 - 24
L_FREE_CONTENT = 73 - 24
# Actions that are not labels: keys and events.
UP, LEFT, RIGHT, DOWN = -1, -2, -5, -6
TIMEOUT, ANY_KEY, BATTLE_OVER, MESSAGE, LOAD_DONE, BOOT_DONE, WORLD_FINISHED, CAMERA_ARRIVED, WORLD_DONE = \
    64, 65, 67, 70, 71, 73, 74, 76, 79
# Bindings: soft-key slots (0 left, 1 right, 5 fire), MENU = a menu entry, NONE.
SOFT_LEFT, SOFT_RIGHT, FIRE, MENU, NONE = 0, 1, 5, 6, -1
ANY = 255

# Screens (table 0): id -> dict(enter, leave, frame, once, timeout, thread, redraw, type, control, meta)
SCREENS = {}
ACTIONS = []  # (screen, action, condition, command, argument, binding)


def screen(sid, **kw):
    SCREENS[sid] = kw


def action(sid, act, arg=0, cmd=None, cond=0, bind=NONE):
    ACTIONS.append((sid, act, cond, CMD[cmd] if cmd else 0, arg, bind))


def soft_keys(sid, left=None, right=None):
    """left/right: (label, argument, command); the left one also takes the fire key."""
    if left:
        label, arg, cmd = left
        action(sid, label, arg, cmd, bind=SOFT_LEFT)
        action(sid, label, arg, cmd, bind=FIRE)
    if right:
        label, arg, cmd = right
        action(sid, label, arg, cmd, bind=SOFT_RIGHT)


def menu(sid, entries, back=True):
    """A menu screen: entries (label, argument, command, condition); Select runs the current one."""
    for label, arg, cmd, cond in entries:
        action(sid, label, arg, cmd, cond, MENU)
    soft_keys(sid, (L_SELECT, 0, 'select'), (L_BACK, 0, 'back') if back else None)


# Boot: blank screen 68 restores the saved language, then (timeout 1 ms) the picker on a first run,
# else the splash; the splash starts the loader thread (4), whose end (73) opens the loading bar.
screen(68, enter='restore_language', timeout=1)
action(68, TIMEOUT, 85, cond=LANGUAGE)
action(68, TIMEOUT, 20, cond=LANGUAGE | NOT)
screen(20)
action(20, UP, cmd='language_prev')
action(20, DOWN, cmd='language_next')
soft_keys(20, (L_SELECT, 85, 'language_set'), (L_QUIT, 0, 'quit'))
screen(85, timeout=9000, thread=4, redraw=1)
action(85, BOOT_DONE, 53)
screen(53, enter='read_links', frame='load_boot', redraw=1)
action(53, LOAD_DONE, 29)

# Title screen and main menu; leaving the game says goodbye first (screen 74). Screens with a menu strip are
# redrawn on every frame (redraw=1), so that the strip eases on to the chosen entry.
screen(29, enter='title_music', redraw=1)
menu(29, [
    (L_QUEST, 30, None, 0),
    (L_BATTLE, 32, 'no_mode', 0),
    (L_CHALLENGES, 16, 'own_list', 0),
    (L_SPELLS, 86, 'own_list', 0),
    (L_SHOP, 92, None, 0),
    (L_TUTORIAL, 66, 'tutorial_entry', 0),
    (L_OPTIONS, 39, None, 0),
    (L_HELP, 42, None, 0),
    (L_ABOUT, 38, None, 0),
    (L_GAME_LINK, 76, 'game_link', GAME_LINK),
    (L_FREE_CONTENT, 116, 'free_content', FREE_CONTENT),
    (L_QUIT, 74, None, 0),
], back=False)
action(29, L_QUIT, 74, bind=SOFT_RIGHT)
screen(74, type=1, timeout=1500)
action(74, TIMEOUT, 0, 'quit')

# Battle: world (register 32) and opponent (33) select; the intro (6), the board (21), the loser
# falls (23), the board fades (11), the result (25) and what a win unlocked (26).
screen(32, type=2, enter='worlds', redraw=1)
soft_keys(32, (L_SELECT, 33, None), (L_BACK, 0, 'back'))
screen(33, type=2, redraw=1)
soft_keys(33, (L_SELECT, 0, 'battle_selected'), (L_BACK, 0, 'back'))
screen(6, enter='mode_music', frame='battle_frame', timeout=1100, redraw=1)
action(6, TIMEOUT, 21)
screen(21, enter='text_done', frame='battle_frame', redraw=1)
action(21, BATTLE_OVER, 23)
action(21, MESSAGE, 22, cond=MESSAGE_WAITS)
action(21, MESSAGE, 103)
screen(22, type=1)
soft_keys(22, (L_OK, 0, 'back'), None)
# Leaving a battle on the player's move: the menu (4) goes back, or saves the battle (67).
action(21, L_MENU, 4, cond=CAN_SAVE, bind=SOFT_RIGHT)
screen(4)
action(4, L_CONTINUE, 0, 'back', bind=MENU)
action(4, L_QUIT, 67, bind=MENU)
soft_keys(4, (L_SELECT, 0, 'select'), None)
screen(67, enter='stop_music', frame='save_battle', redraw=1)
action(67, LOAD_DONE, 29, 'no_mode')
screen(23, enter='battle_over', frame='battle_frame', timeout=2000, redraw=1)
action(23, TIMEOUT, 11)
screen(11, frame='battle_frame', timeout=1000, redraw=1)
action(11, TIMEOUT, 25)
screen(25, enter='battle_end', redraw=1)
action(25, L_OK, 16, 'no_mode', cond=CHALLENGE, bind=SOFT_LEFT)
action(25, L_OK, 26, cond=UNLOCKED, bind=SOFT_LEFT)
action(25, L_OK, 0, 'world_return', cond=QUEST, bind=SOFT_LEFT)
action(25, L_OK, 29, 'no_mode', bind=SOFT_LEFT)
screen(26, type=1)
action(26, L_OK, 0, 'world_return', cond=QUEST, bind=SOFT_LEFT)
action(26, L_OK, 29, 'no_mode', bind=SOFT_LEFT)

# Quest: continue, or a new game (its welcome text, then a fresh profile); the world loads (63
# from its start, 64 where the player left it). On the map (9) the player walks; at a station the
# left soft key pans the camera to it (104), then shows its opponent's panel (106), from which its
# dialogue (100) leads to its battle, or the player goes back to walking.
screen(30, redraw=1)
menu(30, [(L_CONTINUE, 89, None, SAVED_GAME), (L_CONTINUE, 64, None, SAVED_GAME | NOT), (L_NEW_GAME, 13, None, 0),
          (L_TIME_ATTACK, 32, 'timed', 0)])
# A battle was left: continue it (78 loads it), or drop it and go on with the quest.
screen(89, type=1)
soft_keys(89, (L_YES, 78, None), (L_NO, 64, 'drop_battle'))
screen(78, enter='stop_music', frame='load_resume', redraw=1)
action(78, LOAD_DONE, 0, 'resume')
screen(13, type=1)
soft_keys(13, (L_OK, 63, 'new_game'), (L_BACK, 0, 'back'))
screen(63, enter='stop_music', frame='load_world', redraw=1)
action(63, LOAD_DONE, 0, 'world')
screen(64, enter='stop_music', frame='load_world', redraw=1)
action(64, LOAD_DONE, 0, 'world_continue')
screen(8, frame='world_view', timeout=6000, redraw=1)
action(8, TIMEOUT, 9)
screen(9, frame='world_walk', leave='save_profile', redraw=1)  # leaving the map keeps the player's place
action(9, L_BATTLE, 104, 'station', cond=AT_STATION, bind=SOFT_LEFT)
action(9, L_BATTLE, 104, 'station', cond=AT_STATION, bind=FIRE)
action(9, L_MENU, 29, 'no_mode', bind=SOFT_RIGHT)
action(9, MESSAGE, 103)
# The world's end: the hook and line round on the map (fire pulls, then ends it), then the next world.
action(9, WORLD_FINISHED, 0, 'bonus')
action(9, L_OK, 0, 'bonus_key', cond=BONUS, bind=SOFT_LEFT)
action(9, L_OK, 0, 'bonus_key', cond=BONUS, bind=FIRE)
action(9, WORLD_DONE, 63, 'world_done')
screen(104, frame='world_view', redraw=1)
action(104, CAMERA_ARRIVED, 106)
screen(106, frame='world_view', redraw=1)
soft_keys(106, (L_BATTLE, 100, None), (L_BACK, 9, None))
screen(103, type=1)
soft_keys(103, (L_OK, 0, 'back'), None)
screen(100, type=1)
soft_keys(100, (L_BATTLE, 0, 'station_battle'), (L_BACK, 0, 'back'))

# Tutorial: its boards load (66), then it is played on the battle screens.
screen(66, enter='stop_music', frame='load_tutorial', redraw=1)
action(66, LOAD_DONE, 0, 'tutorial')

# Challenges (16) and recipes (86): the player's own by category, or those for sale when the shop
# (92) chose them; a challenge's details (17) and price (19), a recipe's page (87) and price (91);
# too little gold (88).
screen(92, type=2, redraw=1)
soft_keys(92, (L_SELECT, 0, 'shop_choice'), (L_BACK, 0, 'back'))
for sid, page, shop_page in ((16, 17, 19), (86, 87, 87)):
    screen(sid, type=2, enter='list_enter', frame='list_frame', redraw=1)
    for key in (SOFT_LEFT, FIRE):
        action(sid, L_SELECT, page, cond=OWN_ITEMS, bind=key)
        action(sid, L_BUY, shop_page, cond=SHOP_ITEMS, bind=key)
    action(sid, L_BACK, 0, 'back', bind=SOFT_RIGHT)
screen(17, type=1)
soft_keys(17, (L_PLAY, 0, 'challenge'), (L_BACK, 0, 'back'))
for sid in (19, 87):
    screen(sid, type=1)
    for key in (SOFT_LEFT, FIRE):
        action(sid, L_BUY, 16 if sid == 19 else 91, 'buy_challenge' if sid == 19 else None, cond=AFFORD, bind=key)
        action(sid, L_BUY, 88, cond=SHOP_ITEMS, bind=key)
    action(sid, L_BACK, 0, 'back', bind=SOFT_RIGHT)
screen(91, type=1)
soft_keys(91, (L_YES, 86, 'buy_recipe'), (L_NO, 0, 'back'))
screen(88, type=1)
soft_keys(88, (L_OK, 0, 'back'), None)

# Options: music volume, language, statistics.
screen(39, redraw=1)
menu(39, [
    (L_VOLUME, 40, None, 0),
    (L_LANGUAGE, 94, None, 0),
    (L_STATISTICS, 15, None, 0),
])
# Volume: one entry (value 40) whose level left/right changes; 66 = the level changed.
screen(40, frame='volume', leave='save_profile')
action(40, L_VOLUME, 0, bind=MENU)
soft_keys(40, (L_OK, 0, 'back'), (L_BACK, 0, 'back'))
# Language list (register 94): choosing one runs event 4096 (change the language, read the links)
# on 95, then 96 loads the texts again and returns to the title.
screen(94, type=2, enter='language_register', redraw=1)
soft_keys(94, (L_SELECT, 95, None), (L_BACK, 0, 'back'))
screen(95, enter='stop_music', frame='load_language', redraw=1)
action(95, LOAD_DONE, 96)
screen(96, enter='force_reload', frame='load_again', redraw=1)
action(96, LOAD_DONE, 29)

# Help: eight topics (register 42), each opening its text (43).
screen(42, type=2, redraw=1)
soft_keys(42, (L_SELECT, 43, None), (L_BACK, 0, 'back'))
# Links: the JAD's game and free content links; 76 and 116 tell what opening one did.
for sid in (76, 116):
    screen(sid, type=1)
    soft_keys(sid, (L_OK, 0, 'back'), None)

# Text pages (type 1 = text box in Control slot 0): about, statistics, help topic.
for sid in (38, 15, 43):
    screen(sid, type=1)
    soft_keys(sid, None, (L_BACK, 0, 'back'))
    action(sid, DOWN, cmd='scroll_down')
    action(sid, UP, cmd='scroll_up')


def table0():
    rows = []
    for sid in range(117):
        s = SCREENS.get(sid, {})
        c = lambda n: CMD[s[n]] if s.get(n) else 0
        col0 = c('once') << 24 | c('enter') << 16 | c('leave') << 8 | c('frame')
        col1 = s.get('timeout', 0) << 16 | s.get('thread', 255) << 8 | s.get('redraw', 0)
        col2 = s.get('meta', 0) << 16 | s.get('control', 0) << 8 | s.get('type', 0)
        rows.append((col0, col1, col2))
    return [4, 4, 4], rows


def table1():
    rows = [(sid & 0xFF, act, cond | cmd << 8 | (arg & 0xFFFF) << 16, bind) for sid, act, cond, cmd, arg, bind in ACTIONS]
    return [1, 2, 4, 1], rows


def table2():
    return [1, 4], [(0, 0)] + [(op, param) for _, op, param in COMMANDS]


def column_major(widths, rows):
    out = b''
    for c, w in enumerate(widths):
        for r in rows:
            out += (r[c] & ((1 << 8 * w) - 1)).to_bytes(w, 'big')
    return out


def database():
    tables = [table0(), table1(), table2(),
              ([1], [(0,)]), ([1], [(0,)]),
              ([1], [(-1,)] * 513),  # 5 strings: every string in every load group
              ([1], [(-1,)] * 171),  # 6 sprite tables
              ([1], [(-1,)] * 27),   # 7 audio slots
              ([1], [(0,)]), ([1], [(0,)]), ([1], [(0,)]),
              ([1, 1, 1, 1], [(i % 15, 0, 0, i % 3) for i in range(64)])]  # 11 stations
    meta = b'\0\0\0' + u8(len(tables)) + u8(0)
    db = b'\0\0\0\0'
    for widths, rows in tables:
        meta += u8(len(widths)) + bytes(widths) + u16(len(rows))
        data = column_major(widths, rows)
        db += u16(len(data)) + data
    write('dbmeta', meta)
    write('db', db)


# ---------------------------------------------------------------- fonts, sprites, images, audio
GLYPHS = 100  # sprite table of the bitmap font's glyphs: one placeholder box


def glyph_table(first, last, value):
    count = last - first + 1
    return u16(count) + s8(1) + u16(first) + u16(last) + bytes([value & 255]) * count


def fonts():
    # One glyph group (A-Z: glyph frame 0, no overlay), with an empty override block for each of
    # the five languages.
    data = b'\0\0\0' + s8(1) + b'\0\0' + glyph_table(65, 90, 0) + glyph_table(65, 90, -1) + bytes(5)
    # type 0 = system font: [1] face|style|size, [2..4] RGB, [5] spacing, [6] y offset (14 bytes);
    # font 4 (no text uses it) is a bitmap font: [1] advance, [2] advance outside its chars,
    # [7..8] glyph and [10..11] overlay sprite tables (little-endian), [13] glyph group.
    specs = [(0, 0x00, 0xFFCC00), (0, 0x00, 0xFFFFFF), (0, 0x08, 0x402000),
             (0, 0x08, 0xFFCC00), None, (0, 0x08, 0x999999)]
    data += s8(len(specs))
    for spec in specs:
        if spec:
            kind, style, rgb = spec
            block = bytes([kind, style, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0]) + bytes(7)
        else:
            block = bytes([1, 8, 8, 0, 2, 0, 0, GLYPHS, 0, 0, GLYPHS, 0, 0, 0])
        data += b'\0\0' + u16(len(block)) + block
    write('fnt', data)


# Placeholder art: every sprite table shows frame 0, a blank pixel, except what play needs to
# see: the board's tiles (table 13: a plain square per tile type 1-9), the board cursor (24: four
# small marks), the player on the world map (47) and its stations (51), and the bitmap font's glyph
# (a box, GLYPHS).
TILE_COLOURS = [0xF08020, 0x30A0E0, 0x40C040, 0xE0D030, 0xD03030, 0xE8C040, 0xA050D0, 0x606060, 0xFF3090]


def outfits():
    frames = [(1, 1, 0)] + [(14, 14, 2 + t) for t in range(9)] + [(6, 6, 1)] * 4 \
        + [(12, 24, 11), (24, 24, 12), (6, 9, 1)]  # (w, h, colour)
    data = b'\0\0\0' + u16(len(frames)) + b''.join(bytes([0]) + u16(i) for i in range(len(frames)))
    data += u16(171) + b'\0'
    for table in range(171):
        words = {13: range(1, 10), 24: range(10, 14), 47: [14], 51: [15], GLYPHS: [16]}.get(table, [0])
        anchor = {13: 3, 24: 3, 47: 17, 51: 17}.get(table, 20)  # centred, centred at the top, top left
        head = u16(0) + bytes([anchor, 1]) + bytes(9)  # palette 0, 1 tick, no offset or cell
        data += head + u16(0) + u16(len(words)) + b''.join(u16(w) for w in words)
    colours = [0x000000, 0xFFFFFF] + TILE_COLOURS + [0xFF8000, 0x8060A0]  # colour 0 is transparent
    data += u16(1) + u16(len(colours)) + b''.join(bytes([c >> 16, c >> 8 & 255, c & 255]) for c in colours) + u16(0)
    write('outfits', data)
    write('images', bytes(5) + b''.join(u16(w) + u16(h) + bytes([c]) * (w * h) for w, h, c in frames))


def png(path, rgb):
    raw = b'\0' + bytes(rgb)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    write(path, data)


# ---------------------------------------------------------------- strings
TEXTS = {
    0: '', 10: 'Menu', 11: 'Loading', 19: 'Play', 20: 'Thanks for playing!', 21: 'Well done!',
    24: 'Select', 25: 'Back', 26: 'Quit', 27: 'Quest', 28: 'Battle', 29: 'Challenges', 30: 'Shop',
    31: 'Tutorial', 32: 'Options', 33: 'Help', 34: 'About', 35: 'Yes', 36: 'No', 37: 'Continue',
    38: 'Menu', 39: 'Language', 40: 'Music', 41: 'Statistics', 42: 'More', 43: 'Buy', 44: 'OK',
    48: 'Play', 60: 'Please wait', 62: 'Paused', 63: 'Options', 64: 'Music', 67: 'Help',
    68: 'About', 69: 'Language', 70: 'Saving', 71: 'Quest', 72: 'More games', 73: 'Free content',
    74: 'Goodbye', 76: 'Choose an opponent', 77: 'Challenges', 78: 'Spells', 79: 'Shop',
    80: 'Statistics', 83: 'Best results', 84: 'Best results',
    88: 'How to play|Slide a row or a column of the board to line up three or more tiles of a kind.',
    89: 'Slide rows and columns to line up three or more tiles.', 90: 'Red tiles hit your opponent.',
    91: 'Lines of four or five give extra moves.', 92: 'Collect colours to cast spells.',
    93: 'Challenges test your skill.', 94: 'Buy spells and challenges in the shop.',
    95: 'Walk the world map and meet your opponents.', 96: 'Well played!', 97: 'Try again!',
    98: 'Please wait', 99: 'Loading', 100: 'Done', 101: 'Puzzle battle',
    102: '{1}|Version {0}', 103: 'Basics', 104: 'Moving', 105: 'Attacks', 106: 'Extra moves',
    107: 'Spells', 108: 'Challenges', 109: 'Shop', 110: 'World map', 111: '{0} is open.',
    112: 'Close the game to open {0}.', 113: 'Easy', 114: 'Medium', 115: 'Hard', 116: 'Attack', 117: 'Hexes',
    118: 'Support', 119: 'Fireball', 120: 'Heal', 121: 'Storm', 129: 'Full heal', 139: 'Haste', 141: 'Hex',
    152: 'Deals {0} damage.', 153: 'Restores {0} HP.', 154: 'One extra move.', 155: 'Restores all HP.',
    156: 'Deals {0} damage.', 157: 'Halves the opponent\'s HP.', 180: 'You take {0} damage.',
    181: 'The opponent takes {0} damage.', 182: 'The opponent takes {0} damage.', 183: 'You take {0} damage.',
    184: 'Hex!', 185: 'Hex!', 186: 'You regain {0} HP.', 187: 'The opponent regains {0} HP.',
    200: 'You get an extra move.', 201: 'The opponent gets an extra move.', 206: 'Fully healed!',
    240: 'Level {0}|HP {1}|Attack {2}|XP {3}|Next level {4}|Spells {5}/{8}|Challenges {6}/{9}|Best catch {7}',
    241: 'Reward {1} XP|Target {2} moves|Best {3}', 242: 'You win!', 243: 'You lose!', 247: 'Result', 248: 'Level up!',
    219: '+1 move', 220: '+2 moves', 246: 'Result', 223: 'Four in a row!', 224: 'Five in a row!', 225: 'Combo!',
    249: 'Well done!', 250: 'Worth {0} gold.', 251: 'Buy for {0} gold?', 252: 'Price {0} gold',
    253: 'You know no spells of this kind yet.', 254: 'No spells of this kind for sale.',
    255: 'No challenges of this kind yet.', 256: 'No challenges of this kind for sale.',
    257: 'Buy spells', 258: 'Buy challenges', 259: 'Moves {0} of {1}', 260: 'Moves {0} (target {1})',
    261: 'Statistics', 262: 'Level {0}', 263: 'Attack {0}', 264: 'HP {0}', 265: 'Time {0}',
    266: 'Start a new game?', 267: 'Continue your game?', 268: 'Your turn', 269: 'Opponent\'s turn',
    272: 'Spell {0}', 273: 'Welcome!', 274: 'Good luck!', 275: 'Result', 276: 'New spell!',
    277: 'Spell shop', 278: 'Challenge shop', 280: 'Not enough gold.', 281: 'Press a key',
    319: 'Slide a row or column.', 320: 'Line up three tiles.', 321: 'Red tiles attack.',
    322: 'Beat your opponent!', 323: 'Next stop', 339: 'Visit every station first.',
    340: 'A catch!', 341: 'A challenge!', 342: 'A spell!', 343: 'Nothing bit.', 344: '{0} gold',
    345: 'Spells', 346: 'Challenges', 497: 'A new path opens.', 498: 'The bridge is fixed.',
    499: 'The gate opens.', 500: 'The river is calm.', 501: 'The tower is free.',
    505: 'Saved', 506: 'New spell: {0}|', 507: 'New challenge: {0}|', 508: 'Game saved.',
    509: 'Game loaded.', 510: 'Goodbye!', 511: 'No saved game.', 512: 'Bonus!',
}
for i in range(119, 152):
    TEXTS.setdefault(i, 'Spell %d' % (i - 118))
for i in range(152, 168):
    TEXTS.setdefault(i, 'Power {0}')
TEXTS[167] = 'Power {0} and {1}'
for i in range(180, 214):
    TEXTS.setdefault(i, 'Effect %d' % (i - 179))
for i, name in enumerate(['Fire', 'Water', 'Earth', 'Air', 'Light', 'Dark', 'Ice', 'Storm',
                          'Wood', 'Metal', 'Stone', 'Sand', 'Mist', 'Spirit']):
    TEXTS[226 + i] = name
for i in range(347, 377):
    TEXTS.setdefault(i, 'Challenge %d' % (i - 346))
for i in range(377, 424):
    TEXTS.setdefault(i, 'Opponent %d' % (i - 376))
for i in range(424, 471):
    TEXTS.setdefault(i, 'Station %d' % (i - 423))
for i in range(471, 486):
    TEXTS.setdefault(i, 'World %d' % (i - 470))
for i in range(486, 497):
    TEXTS.setdefault(i, 'Hello traveller %d.' % (i - 485))
for i in range(502, 505):
    TEXTS.setdefault(i, 'Rest here %d.' % (i - 501))


# The menus' words in the other languages (the rest stays English).
WORDS = ['Select', 'Back', 'Quit', 'Quest', 'Battle', 'Challenges', 'Shop', 'Tutorial', 'Options', 'Help',
         'About', 'Yes', 'No', 'Continue', 'Menu', 'Language', 'Music', 'Statistics', 'More', 'Buy', 'OK',
         'New game', 'Time attack', 'Spells', 'Play']
TRANSLATIONS = {
    'de': ['Wählen', 'Zurück', 'Beenden', 'Reise', 'Kampf', 'Prüfungen', 'Laden', 'Übung', 'Optionen', 'Hilfe',
           'Info', 'Ja', 'Nein', 'Weiter', 'Menü', 'Sprache', 'Musik', 'Statistik', 'Mehr', 'Kaufen', 'OK',
           'Neues Spiel', 'Zeitjagd', 'Zauber', 'Spielen'],
    'es': ['Elegir', 'Atrás', 'Salir', 'Viaje', 'Batalla', 'Retos', 'Tienda', 'Práctica', 'Opciones', 'Ayuda',
           'Acerca de', 'Sí', 'No', 'Seguir', 'Menú', 'Idioma', 'Música', 'Estadísticas', 'Más', 'Comprar', 'OK',
           'Nuevo juego', 'Contrarreloj', 'Hechizos', 'Jugar'],
    'fr': ['Choisir', 'Retour', 'Quitter', 'Voyage', 'Combat', 'Défis', 'Boutique', 'Entraînement', 'Options',
           'Aide', 'À propos', 'Oui', 'Non', 'Continuer', 'Menu', 'Langue', 'Musique', 'Statistiques', 'Plus',
           'Acheter', 'OK', 'Nouvelle partie', 'Contre la montre', 'Sorts', 'Jouer'],
    'it': ['Scegli', 'Indietro', 'Esci', 'Viaggio', 'Battaglia', 'Sfide', 'Negozio', 'Prova', 'Opzioni', 'Aiuto',
           'Info', 'Sì', 'No', 'Continua', 'Menu', 'Lingua', 'Musica', 'Statistiche', 'Altro', 'Compra', 'OK',
           'Nuova partita', 'A tempo', 'Incantesimi', 'Gioca'],
}
TITLES = {  # ids 63 options, 64 music volume, 67 help, 68 about, 69 language, 80 statistics, 11 loading
    'de': {63: 'Optionen', 64: 'Lautstärke', 67: 'Hilfe', 68: 'Info', 69: 'Sprache', 80: 'Statistik', 11: 'Lädt'},
    'es': {63: 'Opciones', 64: 'Volumen', 67: 'Ayuda', 68: 'Acerca de', 69: 'Idioma', 80: 'Estadísticas',
           11: 'Cargando'},
    'fr': {63: 'Options', 64: 'Volume', 67: 'Aide', 68: 'À propos', 69: 'Langue', 80: 'Statistiques',
           11: 'Chargement'},
    'it': {63: 'Opzioni', 64: 'Volume', 67: 'Aiuto', 68: 'Info', 69: 'Lingua', 80: 'Statistiche', 11: 'Caricamento'},
}


def strings():
    for code in ('en', 'de', 'es', 'fr', 'it'):
        texts = dict(TEXTS)
        for i, word in enumerate(TRANSLATIONS.get(code, WORDS)):
            texts[24 + i] = word
        texts[64] = texts[40]
        texts.update(TITLES.get(code, {}))
        body = b''
        for i in range(513):
            utf = texts.get(i, 'Text %d' % i).encode('utf-8')
            payload = u16(len(utf)) + utf
            body += u16(i) + u16(len(payload)) + payload
        write('susi' + code, b'\0\0\0' + u16(513) + body)


# ---------------------------------------------------------------- event data
def events():
    # Text checks (*787#): string id, then per use: 0 one line / 1 wrapped, box category (2 a
    # 320x21 title or menu line, 11 the 278x139 text box), font, and for wrapped text the header
    # font. The menu words and titles are one line; the help, about and statistics texts wrap.
    check = b''
    for i in list(range(24, 49)) + [63, 64, 67, 68, 69, 80]:
        check += u16(i) + s8(1) + bytes([0, 2, 1])
    for i in list(range(88, 96)) + [102, 240]:
        check += u16(i) + s8(1) + bytes([1, 11, 1, 0])
    write('$check', check + s8(-1) + s8(-1))
    # Tracks 0-7 (menus, world map, battles...), looping on channel 1 (music): the smallest MIDI file.
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + bytes([0, 0xFF, 0x2F, 0])
    track = bytes([1, 1, 1, 1, 1, 0]) + s8(-1) + s32(len(midi)) + midi
    write('audio', bytes(3) + u8(8) + track * 8)
    # Recipes: category, name, description, two (command, value) effects, the seven tile colours
    # needed, price, level (-99: can drop in the mini-game, else won from that opponent). The last
    # three are the extra records that findIndexById also searches.
    recipes = [
        [0, 119, 152, 2, 60, -1, 0, 3, 0, 0, 0, 0, 0, 0, 20, -99],   # fireball: 60 damage
        [2, 120, 153, 1, 80, -1, 0, 0, 3, 0, 0, 0, 0, 0, 30, 1],     # heal 80
        [0, 121, 156, 2, 100, -1, 0, 0, 0, 3, 3, 0, 0, 0, 40, 2],    # storm: 100 damage
        [2, 139, 154, 5, 1, -1, 0, 0, 0, 0, 4, 0, 0, 0, 30, -99],    # haste: an extra move
        [2, 129, 155, 13, 0, -1, 0, 3, 3, 3, 0, 0, 0, 0, 60, 3],     # full heal
        [1, 141, 157, 9, 512, -1, 0, 0, 0, 0, 0, 3, 0, 0, 50, 4],    # hex: halves the opponent's HP
    ]
    recipes += recipes[:3]
    write('recipedata', b''.join(s32(v) for r in recipes for v in r))
    # Opponents, grouped by world: elements (1-14, 0 = none), level, time.
    demons = [(1, 0, 0, 1, 10), (2, 3, 0, 2, 10), (4, 0, 0, 3, 12), (5, 6, 0, 4, 12), (7, 8, 9, 5, 14),
              (10, 0, 0, 6, 14), (11, 12, 0, 7, 16), (13, 14, 0, 8, 16)]
    write('demondata', bytes([0, len(demons)]) + b''.join(bytes(d) for d in demons))
    write('metaobjectdata', s32(1) + s32(0))
    # Tutorial boards: 0 = a tile that never matches; one slide makes a run (the tile at row 3,
    # column 2 slid right, or on the fourth board the tile at column 3, row 2 slid down): colours,
    # attack tiles, gold tiles, a column, a run of four.
    boards = b''
    for line, vertical in (([1, 1, 2, 1], False), ([5, 5, 2, 5], False), ([6, 6, 2, 6], False), ([3, 3, 2, 3], True),
                           ([4, 4, 2, 4, 4], False)):
        cells = [0] * 49
        for i, t in enumerate(line):
            cells[i * 7 + 3 if vertical else 21 + i] = t
        boards += bytes(cells)
    write('tutorialdata', u16(len(boards)) + boards + u16(0))
    # Challenges: category, target (moves to beat the opponent), reward factor, opponent + 1 that
    # unlocks it (-99: can drop in the mini-game).
    challenges = [(0, 25, 1, -99), (0, 30, 2, 2), (1, 20, 2, 3), (2, 15, 3, -99)]
    data = b''.join(bytes([a, b, d]) + s8(e) for a, b, d, e in challenges)
    write('challengedata', u16(len(data)) + data + u16(0))
    # Worlds: 12 columns each; the raw column list gives each station's opponent (index + 1). A
    # station's column is its done flag (stationsDone), so each world's stations use columns of
    # their own. From the fifth world on, the hook and line can catch a challenge.
    worlds = b''
    for stations in ({2: 1, 6: 2, 10: 3}, {3: 4, 8: 5}, {4: 6}, {7: 7}, {9: 8}):
        n = 12
        colours = [0x203860, 0x5080C0, 0x90C0E0, 0x508040, 0xC0A060]  # sky, sky, far, near, ground
        level = bytes([0, 0, 0]) + b''.join(bytes([c >> 16, c >> 8 & 255, c & 255]) for c in colours) \
            + bytes([0, n]) + bytes(3 * n)
        level += bytes([stations.get(c, 0) for c in range(n)]) + bytes([0, 0, 0])
        worlds += u16(len(level)) + level
    write('metaleveldata', worlds + u16(0))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    database()
    fonts()
    outfits()
    for i in (1, 2, 3):
        png('splash%d.png' % i, (255, 255, 255))
    strings()
    events()
