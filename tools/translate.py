#!/usr/bin/env python3
"""Writes the game's /translate resource from its text source.

Each non-blank line of the source ("key: value", UTF-8) becomes one DataOutputStream.writeUTF
record, the format AppConfig.loadTranslations reads. A "\\n" in a value becomes a line break.
Usage: translate.py <source.txt> <output file>
"""
import os, struct, sys

os.makedirs(os.path.dirname(os.path.abspath(sys.argv[2])), exist_ok=True)

with open(sys.argv[1], encoding="utf-8") as source, open(sys.argv[2], "wb") as out:
    for line in source:
        line = line.rstrip("\r\n")
        if line.strip():
            data = line.replace("\\n", "\n").encode("utf-8")
            out.write(struct.pack(">H", len(data)) + data)
