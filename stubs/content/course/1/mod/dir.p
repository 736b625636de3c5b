<?xml version="1.0" encoding="utf-8"?>
<array>
<string>1</string><string>Hello</string><string>5</string><string>0</string><string>1</string>
<string>2</string><string>Numbers</string><string>5</string><string>0</string><string>1</string>
<string>3</string><string>Colours</string><string>5</string><string>0</string><string>0</string>
</array>
