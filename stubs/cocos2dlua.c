/* Stand-in for the game's native library libcocos2dlua.so: it only has to load. */
int cocos2dlua_stub;
