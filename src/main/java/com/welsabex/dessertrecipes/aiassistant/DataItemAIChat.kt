package com.welsabex.dessertrecipes.aiassistant

//If 0  its user & 1  Its AI
class DataItemAIChat(var chatText:String, var roleFlag:Int)
