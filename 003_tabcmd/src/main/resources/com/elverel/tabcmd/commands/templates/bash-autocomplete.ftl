# Bash completion for ${CLI_NAME}. Load it with: source THIS_FILE
declare -A _${CLI_NAME}_options=${optionsString}
_${CLI_NAME}_file_options=${fileCompletionList}

_${CLI_NAME}_complete()
{
    local cli=${CLI_NAME}
<#noparse>
    local -n options="_${cli}_options"
    local -n file_options="_${cli}_file_options"
    local cur="${COMP_WORDS[COMP_CWORD]}"
    local prev="${COMP_WORDS[COMP_CWORD-1]}"
    local key="${COMP_WORDS[1]}"
    if (( COMP_CWORD == 1 )); then
        key="$cli"
    elif [[ "$key" == help ]]; then
        (( COMP_CWORD == 2 )) || return 0
    elif [[ " $file_options " == *" $prev "* ]]; then
        COMPREPLY=( $(compgen -f -- "$cur") )
        return 0
    fi
    COMPREPLY=( $(compgen -W "${options[$key]}" -- "$cur") )
</#noparse>
}
complete -F _${CLI_NAME}_complete ${CLI_NAME}
